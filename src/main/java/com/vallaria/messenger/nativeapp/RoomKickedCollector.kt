/*
 * For a kick from the open room, shows a message chosen by the reason and closes the chat locally;
 * other rooms are ignored.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomKickedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Pair<Int, String>> {
    override suspend fun emit(value: Pair<Int, String>) {
        val (roomId, reason) = value
        if (viewModel.activeRoomId == roomId) {
            // Any reason but "deleted" yields the removal text.
            viewModel._errorMessage.value = if (reason == "deleted") "This room was deleted" else "You were removed from this room"
            viewModel.closeRoomChatLocalOnly()
        }
    }
}
