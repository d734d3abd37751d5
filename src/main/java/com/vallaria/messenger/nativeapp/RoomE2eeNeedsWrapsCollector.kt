/*
 * Turns a needs-wraps event into a key distribution call on the e2ee helper.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.flow.FlowCollector

internal class RoomE2eeNeedsWrapsCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<SocketService.RoomE2eeNeedsWrapsEvent> {
    override suspend fun emit(event: SocketService.RoomE2eeNeedsWrapsEvent) {
        val members = if (viewModel.activeRoomId == event.roomId) viewModel._roomMembers.value.map { it.id } else emptyList()
        viewModel.e2ee.distributeRoomKeyToMembers(
            event.roomId,
            (members + event.userId).filter { it > 0 }.distinct(),
        )
    }
}
