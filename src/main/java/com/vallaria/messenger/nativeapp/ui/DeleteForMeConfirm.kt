package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Calls onDelete(msg, "me") and clears menu.
 */
internal class DeleteForMeConfirm(
    private val onDelete: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // Same call as DeleteForMe; both pass the "me" scope to onDelete.
        onDelete(msg, "me")
        menuMsg.value = null
    }
}
