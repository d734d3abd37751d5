/*
 * Parses a sent-message payload into a chat message and emits it, dropping non-objects and
 * unparseable payloads.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun SocketService.onMessageSent(args: Array<Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val event = ApiClient.parseChatMessage(obj) ?: return
    _messageSent.emit(event)
}
