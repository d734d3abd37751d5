package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/** Forward [msgs] to [target]; clears the pending forward. */
internal suspend fun forwardMessagesTo(msgs: List<ChatMessage>, model: AppViewModel, target: ContactBuddy) {
    var sent = 0
    for (m in msgs) {
        if (m.isDeleted || m.isCallLog) continue
        val body = if (m.type == "text") {
            // A text that can't be encrypted is not sent; the failure shows instead.
            try { model.e2ee.encryptText(m.body, target.id) } catch (e: Exception) { model._errorMessage.value = e.message; return }
        } else {
            m.body
        }
        model.socket.emitSendMessage(target.id, body, m.type)
        sent++
    }
    model._forwardMsg.value = null
    if (sent > 0) {
        model._errorMessage.value =
            if (sent == 1) "Forwarded to ${target.displayName}" else "Forwarded $sent messages to ${target.displayName}"
    }
}
