/*
 * Supplies a chat-message callback that ignores the message it receives and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object MessageBubbleNoOpChatMessageAction : (ChatMessage) -> Unit {
    override fun invoke(it: ChatMessage) {
        Unit
    }
}
