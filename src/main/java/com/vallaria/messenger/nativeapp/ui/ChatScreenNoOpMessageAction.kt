/*
 * Message action callback that takes a message and two strings and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object ChatScreenNoOpMessageAction : (ChatMessage, String, String) -> Unit {
    override fun invoke(message: ChatMessage, first: String, second: String) = Unit
}
