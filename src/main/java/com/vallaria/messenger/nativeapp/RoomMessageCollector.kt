/*
 * Handles each incoming room message by decrypting it for display, storing it, refreshing the
 * room's activity preview and clearing the matching pending outgoing entry. It then either bumps
 * the unread count and notifies, when the room is not open, or merges the message into the open
 * room's list. Negative ids mark optimistic local copies that the server message replaces.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.db.toEntity
import kotlinx.coroutines.flow.FlowCollector

internal class RoomMessageCollector(
    private val model: AppViewModel,
) : FlowCollector<RoomMessage> {
    override suspend fun emit(value: RoomMessage) {
            val decrypted = try {
                model.decryptRoomMessageForDisplay(value)
            } catch (_: Exception) {
                model.roomMessageDisplayFallback(value)
            }
            // Only positive ids are written to the local store.
            if (value.id > 0) {
                model.roomMessageDao.upsert(value.toEntity())
            }
            model.touchRoomActivity(decrypted.roomId, decrypted.previewText(), decrypted.createdAt)
            // A blank client message id is treated as absent.
            val cm = decrypted.clientMessageId?.takeIf { it.isNotBlank() }
            if (cm != null) {
                model.pendingMessageDao.deleteByClientMessageId(cm)
            } else {
                // Without a client id, only the first pending entry in the room with an identical
                // body is removed, so two identical pending sends need two server messages.
                model.pendingMessageDao.getForRoom(decrypted.roomId)
                    .firstOrNull { it.body == decrypted.body }?.let { model.pendingMessageDao.delete(it.localId) }
            }
            val selfId = model._user.value?.id
            val activeId = model.activeRoomId
            // Messages from others in a background room raise unread and may notify; with no user
            // loaded, neither happens.
            if (activeId == null || decrypted.roomId != activeId) {
                if (selfId != null && decrypted.fromId != selfId) {
                    model.socket.bumpRoomUnread(decrypted.roomId)
                    model.maybeLocalRoomMessageNotification(decrypted)
                }
            } else {
                // Drop optimistic local copies that this server message replaces.
                val filtered = model._roomMessages.value.filterNot { optimistic ->
                    optimistic.id < 0 && (
                            (cm != null && optimistic.clientMessageId == cm) ||
                                    (cm == null && optimistic.body == decrypted.body && optimistic.roomId == decrypted.roomId)
                            )
                }
                // A message whose id is already listed is not appended again, so a repeated
                // delivery does not duplicate it.
                model._roomMessages.value = if (filtered.any { it.id == decrypted.id }) {
                    filtered
                } else {
                    filtered + decrypted
                }
                if (selfId != null && decrypted.fromId != selfId) model.playVideoUpgradeAlertSound()
            }
            // Auto-save is considered for other users' messages whether or not their room is open.
            if (selfId != null && decrypted.fromId != selfId) {
                model.maybeAutoSaveRoom(decrypted)
            }
        }
}
