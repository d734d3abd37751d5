/*
 * Send callback that ignores both the message and the text it receives.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object NoOpSendCallback : (ChatMessage, String) -> Unit {
    override fun invoke(msg: ChatMessage, text: String) { }
}
