/*
 * Shows a room error if it has no room id or matches the open room, and may close that open chat.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomErrorEvent
import kotlinx.coroutines.flow.FlowCollector

internal class RoomErrorCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<RoomErrorEvent> {
    override suspend fun emit(event: RoomErrorEvent) {
        if (event.roomId == null || event.roomId == viewModel.activeRoomId) {
            viewModel._errorMessage.value = event.error
        }
        if (event.roomId != null && event.roomId == viewModel.activeRoomId) {
            val membership = viewModel._currentRoom.value
            // Closing happens when no current room is loaded or it reports the user is not a
            // member.
            if (membership == null || !membership.isMember) viewModel.closeRoomChatLocalOnly()
        }
    }
}
