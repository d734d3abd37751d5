/*
 * Supplies a chat-message callback that discards the message it gets and has no effect.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object TextMessageBubbleChatMessageAction : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {
        Unit
    }
}
