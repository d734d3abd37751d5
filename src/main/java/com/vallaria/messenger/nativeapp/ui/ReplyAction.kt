/*
 * Binds one message to a reply callback and exposes it as a no-argument click handler.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ReplyAction(
    private val onReply: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
) : () -> Unit {

    override fun invoke() = onReply(msg)
}
