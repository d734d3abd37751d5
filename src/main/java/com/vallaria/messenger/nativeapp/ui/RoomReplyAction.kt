/*
 * Passes the captured message to the reply callback, then sets the menu message state to null
 * through setMenuMsg.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomReplyAction(
    private val onReply: (RoomMessage) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onReply(msg)
        menuMsg.setMenuMsg(null)
    }
}
