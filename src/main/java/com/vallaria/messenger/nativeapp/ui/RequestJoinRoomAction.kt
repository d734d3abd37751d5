package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RequestJoinRoomAction(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.RoomSummary) -> Unit {
    /**
     * Forwards the room unchanged to requestJoinRoom and keeps no state itself.
     */
    override fun invoke(room: com.vallaria.messenger.nativeapp.data.RoomSummary) {
        viewModel.requestJoinRoom(room)
    }
}
