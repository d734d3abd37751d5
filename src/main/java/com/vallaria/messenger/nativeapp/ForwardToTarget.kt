/*
 * Forwards a message to another contact over the socket. Text bodies are encrypted for that
 * contact first, and bodies of other types are sent unchanged.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal suspend fun forwardToTarget(msg: ChatMessage, model: AppViewModel, target: ContactBuddy) {
    val encryptedBody = if (msg.type == "text") {
        try {
            model.e2ee.encryptText(msg.body, target.id)
        } catch (e: Exception) {
            model._errorMessage.value = e.message
            // If encryption fails, the error is shown and nothing is sent.
            return
        }
    } else msg.body

    model.socket.emitSendMessage(
        toId = target.id,
        body = encryptedBody,
        type = msg.type,
    )
    model._forwardMsg.value = null
    // The success notice is delivered through the error-message state.
    model._errorMessage.value = "Forwarded to ${target.displayName}"
}
