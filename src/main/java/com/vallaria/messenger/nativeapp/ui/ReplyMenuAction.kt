/*
 * The Reply entry of the message menu: invoking it passes the bound message to onReply, then sets
 * menuMsg to null so the menu closes.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * "Reply" menu action.
 * Calls onReply(msg) and clears menu.
 */
internal class ReplyMenuAction(
    private val onReply: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onReply(msg)
        menuMsg.value = null
    }
}
