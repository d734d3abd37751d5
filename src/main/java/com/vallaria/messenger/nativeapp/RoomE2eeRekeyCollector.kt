/*
 * Applies a rekey event: handleRoomRekey runs before a forced key refresh at the event's key
 * version, which uses member ids only for the open room.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.flow.FlowCollector

internal class RoomE2eeRekeyCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<SocketService.RoomE2eeRekeyEvent> {
    override suspend fun emit(event: SocketService.RoomE2eeRekeyEvent) {
        viewModel.e2ee.handleRoomRekey(event.roomId, event.keyVersion)
        val members = if (viewModel.activeRoomId == event.roomId) viewModel._roomMembers.value.map { it.id } else emptyList()
        viewModel.e2ee.ensureRoomKey(event.roomId, members, forceRefresh = true, keyVersion = event.keyVersion)
        // History is requested only after the forced key refresh has returned.
        if (viewModel.activeRoomId == event.roomId) viewModel.socket.emitGetRoomHistory(event.roomId)
    }
}
