/*
 * Emits a sender id and typing flag pair, ignoring payloads lacking a JSON object or fromId.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun emitUserTyping(service: SocketService, args: Array<Any>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val fromId = with(service) { payload.optIntFlexible("fromId") } ?: return
    // A missing isTyping is read as false.
    val isTyping = payload.optBoolean("isTyping", false)
    service._userTyping.emit(fromId to isTyping)
}
