/*
 * Handles one batch of messages for a room. It decrypts the batch, merges it into the visible list
 * only when that room is active, and stores messages that have server ids. It then caches their
 * media and updates the room's activity from the newest message.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.db.toEntity

import kotlinx.coroutines.flow.FlowCollector

internal class RoomMessagesCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Int, List<RoomMessage>>> {
    override suspend fun emit(value: Pair<Int, List<RoomMessage>>) {
        val (roomId, raw) = value
        val decrypted = try {
            viewModel.decryptRoomMessagesForDisplay(raw)
        } catch (_: Exception) {
            // If decryption of the batch fails, every message gets its display fallback instead.
            raw.map { viewModel.roomMessageDisplayFallback(it) }
        }
        if (viewModel.activeRoomId == roomId) {
            val merged = viewModel.mergeRoomMessagesById(viewModel._roomMessages.value, decrypted)
            // The value is assigned only when the displayed content differs, so an unchanged merge
            // emits nothing.
            if (!viewModel.sameRoomDisplaySnapshot(viewModel._roomMessages.value, merged)) {
                viewModel._roomMessages.value = merged
            }
        }
        // The raw, undecrypted messages are stored, and ids of zero or less are skipped.
        val persist = raw.filter { it.id > 0 }
        if (persist.isEmpty()) return
        viewModel.roomMessageDao.upsertAll(persist.map { it.toEntity() })
        decrypted.filter { it.id > 0 }.forEach { viewModel.cacheRoomMessageMedia(it) }
        // The newest message is the one with the largest id. For example, ids 5, 9 and 7 pick 9.
        decrypted.maxByOrNull { it.id }?.let {
            viewModel.touchRoomActivity(roomId, it.previewText(), it.createdAt)
        }
    }
}
