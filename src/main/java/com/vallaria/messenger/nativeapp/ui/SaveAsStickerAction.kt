package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Menu action that saves msg as a sticker, then clears the menu.
 */
private class SaveAsStickerAction(
    private val onSaveAsSticker: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onSaveAsSticker(msg)
        menuMsg.value = null
    }
}
