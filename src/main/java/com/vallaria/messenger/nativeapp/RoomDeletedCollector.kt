/*
 * Handles a deleted-room id: if it is the open room, it sets an error message, then closes that
 * chat locally.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomDeletedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(roomId: Int) {
        if (viewModel.activeRoomId == roomId) {
            viewModel._errorMessage.value = "This room was deleted"
            viewModel.closeRoomChatLocalOnly()
        }
    }
}
