/*
 * Sends the captured emoji string for the captured message to the react callback, then sets the
 * menu message state to null.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomReactAction(
    private val onReact: (RoomMessage, String) -> Unit,
    private val msg: RoomMessage,
    private val emo: String,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onReact(msg, emo)
        menuMsg.setMenuMsg(null)
    }
}
