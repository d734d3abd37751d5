/*
 * Caches each received room list, then refreshes the open room's summary from it when the list
 * contains that room.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.db.toCacheEntity
import kotlinx.coroutines.flow.FlowCollector

internal class RoomsListCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<List<RoomSummary>> {
    override suspend fun emit(value: List<RoomSummary>) {
        // An empty list skips the upsert, so cached rooms stay as they were.
        if (value.isNotEmpty()) viewModel.roomCacheDao.upsertAll(value.map { it.toCacheEntity() })
        val roomId = viewModel.activeRoomId ?: return
        val summary = value.firstOrNull { it.id == roomId } ?: return
        viewModel._currentRoom.value = summary
    }
}
