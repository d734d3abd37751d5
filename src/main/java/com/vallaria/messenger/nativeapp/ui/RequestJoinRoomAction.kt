/*
 * Turns the view model's requestJoinRoom into a one-argument callback that takes a RoomSummary and
 * passes it on unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class RequestJoinRoomAction(
    private val viewModel: AppViewModel,
) : (RoomSummary) -> Unit {
    override fun invoke(room: RoomSummary) {
        viewModel.requestJoinRoom(room)
    }
}
