package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomForwardAction(
    private val onForward: (RoomMessage) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onForward(msg)
        // Runs after onForward; if the callback throws, the menu stays open.
        menuMsg.setMenuMsg(null)
    }
}
