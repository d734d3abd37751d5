/*
 * After a wraps-updated event, forces a room key refresh, with member ids only when the room is
 * open, then refetches that room's history.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomE2eeWrapsUpdatedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(roomId: Int) {
        val members = if (viewModel.activeRoomId == roomId) viewModel._roomMembers.value.map { it.id } else emptyList()
        viewModel.e2ee.ensureRoomKey(roomId, members, forceRefresh = true)
        if (viewModel.activeRoomId == roomId) viewModel.socket.emitGetRoomHistory(roomId)
    }
}
