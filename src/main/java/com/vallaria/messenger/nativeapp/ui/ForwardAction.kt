package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Menu action that forwards msg through onForward, then clears the menu.
 */
private class ForwardAction(
    private val onForward: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onForward(msg)
        menuMsg.value = null
    }
}
