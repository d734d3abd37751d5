/*
 * Zero-argument callback bound to one room; invoking it calls onOpenRoom with that room.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class OpenRoomAction(
    private val onOpenRoom: (RoomSummary) -> Unit,
    private val room: RoomSummary
) : () -> Unit {
    override fun invoke() = onOpenRoom(room)
}
