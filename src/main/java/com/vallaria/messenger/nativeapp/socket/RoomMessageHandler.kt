/*
 * Parses one incoming room message and emits it on _roomMessageReceived, and payloads that fail
 * parsing are dropped.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONObject

internal suspend fun SocketService.handleRoomMessage(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val message = ApiClient.parseRoomMessage(payload) ?: return
    _roomMessageReceived.emit(message)
}
