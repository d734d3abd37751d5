/*
 * Lets screens open a room through a plain one-argument callback by forwarding each RoomSummary to
 * openRoom.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class OpenRoomReference(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.RoomSummary) -> Unit {
    override fun invoke(room: com.vallaria.messenger.nativeapp.data.RoomSummary) {
        viewModel.openRoom(room)
    }
}
