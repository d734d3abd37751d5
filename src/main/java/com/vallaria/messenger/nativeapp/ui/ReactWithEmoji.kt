package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Per-emoji react menu action.
 * Calls onReact(msg, emo) and clears menu.
 */
internal class ReactWithEmoji(
    private val onReact: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
    private val emo: String,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // emo is fixed at construction, so each emoji needs its own instance.
        onReact(msg, emo)
        menuMsg.value = null
    }
}
