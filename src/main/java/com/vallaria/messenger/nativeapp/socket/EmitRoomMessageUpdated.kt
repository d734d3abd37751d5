/*
 * Parses an updated room message, read from a nested "message" object or else the payload itself,
 * and emits it.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun SocketService.emitRoomMessageUpdated(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val messageObj = obj.optJSONObject("message") ?: obj
    // Unparseable messages are dropped silently.
    val message = ApiClient.parseRoomMessage(messageObj) ?: return
    _roomMessageUpdated.emit(message)
}
