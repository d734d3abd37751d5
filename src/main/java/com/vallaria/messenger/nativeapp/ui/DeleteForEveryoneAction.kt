/*
 * Calls the delete callback for the captured message with the scope string "everyone", then sets
 * the menu message state to null.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class DeleteForEveryoneAction(
    private val onDelete: (RoomMessage, String) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onDelete(msg, "everyone")
        menuMsg.setMenuMsg(null)
    }
}
