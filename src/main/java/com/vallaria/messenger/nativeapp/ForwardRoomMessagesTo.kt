package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.RoomMessage

/** Forward room [msgs] to [target]; clears the pending room forward. */
internal suspend fun forwardRoomMessagesTo(msgs: List<RoomMessage>, model: AppViewModel, target: ContactBuddy) {
    var sent = 0
    for (m in msgs) {
        if (m.isDeleted) continue
        val type = when { m.isImage -> "image"; m.isAlbum -> "album"; m.isFile -> "file"; else -> "text" }
        val body = if (type == "text") {
            // A text that can't be encrypted is not sent; the failure shows instead.
            try { model.e2ee.encryptText(m.body, target.id) } catch (e: Exception) { model._errorMessage.value = e.message; return }
        } else {
            m.body
        }
        model.socket.emitSendMessage(target.id, body, type)
        sent++
    }
    model._roomForwardMsg.value = null
    if (sent > 0) {
        model._errorMessage.value =
            if (sent == 1) "Forwarded to ${target.displayName}" else "Forwarded $sent messages to ${target.displayName}"
    }
}
