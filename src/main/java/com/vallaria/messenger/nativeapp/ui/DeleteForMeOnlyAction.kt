package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class DeleteForMeOnlyAction(
    private val onDelete: (RoomMessage, String) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        // Same scope "me" as DeleteForMeAction; the menu is closed after the callback.
        onDelete(msg, "me")
        menuMsg.setMenuMsg(null)
    }
}
