/*
 * Zero-argument callback bound to one room; invoking it calls onRequestJoin with that room.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.RoomSummary

internal class RequestJoinAction(
    private val onRequestJoin: (RoomSummary) -> Unit,
    private val room: RoomSummary
) : () -> Unit {
    override fun invoke() = onRequestJoin(room)
}
