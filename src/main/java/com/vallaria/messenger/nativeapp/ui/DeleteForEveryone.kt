/*
 * A no-argument menu callback that asks onDelete to remove its message with the scope "everyone",
 * then closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Calls onDelete(msg, "everyone") and clears menu.
 */
internal class DeleteForEveryone(
    private val onDelete: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onDelete(msg, "everyone")
        menuMsg.value = null
    }
}
