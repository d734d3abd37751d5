/*
 * Passes the captured message to the remove-as-sticker callback, then sets the menu message state
 * to null through setMenuMsg.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RemoveStickerAction(
    private val onRemoveAsSticker: (RoomMessage) -> Unit,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        onRemoveAsSticker(msg)
        menuMsg.setMenuMsg(null)
    }
}
