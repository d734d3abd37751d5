/*
 * Applies an edited room message by decrypting it as new messages are, storing it, swapping it
 * into the open room's list and refreshing the room preview.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.db.toEntity
import kotlinx.coroutines.flow.FlowCollector

internal class RoomMessageEditCollector(
    private val model: AppViewModel,
) : FlowCollector<RoomMessage> {
    override suspend fun emit(value: RoomMessage) {
            val decrypted = try {
                model.decryptRoomMessageForDisplay(value)
            } catch (_: Exception) {
                model.roomMessageDisplayFallback(value)
            }
            // Unlike new messages, edits are stored without checking that the id is positive.
            model.roomMessageDao.upsert(value.toEntity())
            // This only replaces an entry by id; an edited message not already listed is not
            // added.
            if (model.activeRoomId == value.roomId) model._roomMessages.value = model._roomMessages.value.map {
                if (it.id == decrypted.id) decrypted else it
            }
            model.touchRoomActivity(decrypted.roomId, decrypted.previewText(), decrypted.createdAt)
        }
}
