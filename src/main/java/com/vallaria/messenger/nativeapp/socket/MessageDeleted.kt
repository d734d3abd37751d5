/*
 * Emits a deleted message's id paired with its scope; a non-object argument or a null
 * optIntFlexible result drops the event.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class MessageDeleted(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val obj = args.firstOrNull() as? JSONObject ?: return
        val messageId = with(service) { obj.optIntFlexible("messageId") } ?: return
        // An absent scope defaults to "me".
        val scope = obj.optString("scope", "me")
        service._messageDeleted.emit(messageId to scope)
    }
}
