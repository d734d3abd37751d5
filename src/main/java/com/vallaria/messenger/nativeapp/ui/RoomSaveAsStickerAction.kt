package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomSaveAsStickerAction(
    private val onSaveAsSticker: (RoomMessage) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onSaveAsSticker(msg)
        // The menu is cleared only after onSaveAsSticker returns; an exception skips it.
        menuMsg.setMenuMsg(null)
    }
}
