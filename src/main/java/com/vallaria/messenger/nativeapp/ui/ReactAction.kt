/*
 * Binds one message to a reaction callback, so the UI only supplies the chosen emoji.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ReactAction(
    private val onReact: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
) : (String) -> Unit {

    override fun invoke(emoji: String) = onReact(msg, emoji)
}
