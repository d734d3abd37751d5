/*
 * A menu callback that hands its bound message to onRemoveAsSticker, then clears menuMsg, which
 * closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class RemoveAsStickerAction(
    private val onRemoveAsSticker: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onRemoveAsSticker(msg)
        menuMsg.value = null
    }
}
