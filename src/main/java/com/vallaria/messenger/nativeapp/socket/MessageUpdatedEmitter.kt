/*
 * Parses an updated chat message from a socket payload and emits it, dropping anything
 * unparseable.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun emitMessageUpdated(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    // Accepts either a wrapper with a message field or the message object itself.
    val messageJson = payload.optJSONObject("message") ?: payload
    val message = ApiClient.parseChatMessage(messageJson) ?: return
    service._messageUpdated.emit(message)
}
