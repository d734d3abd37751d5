package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * "Delete for me" menu action.
 * Calls onDelete(msg, "me") and clears menu.
 */
internal class DeleteForMe(
    private val onDelete: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // The "me" scope is passed as is; DeleteForEveryone passes "everyone" instead.
        onDelete(msg, "me")
        menuMsg.value = null
    }
}
