package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.RoomMessage

/** Forward a single room message to [target]; text is encrypted, and one that can't be is not sent. */
internal suspend fun forwardRoomTo(type: String, model: AppViewModel, msg: RoomMessage, target: ContactBuddy) {
    suspend fun encIfText(body: String): String {
        if (type != "text") return body
        return model.e2ee.encryptText(body, target.id)
    }
    val body = try { encIfText(msg.body) } catch (e: Exception) { model._errorMessage.value = e.message; return }
    model.socket.emitSendMessage(target.id, body, type)
    model._roomForwardMsg.value = null
    model._errorMessage.value = "Forwarded to ${target.displayName}"
}
