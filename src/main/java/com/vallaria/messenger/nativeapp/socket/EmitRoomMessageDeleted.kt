/*
 * Emits a room id, message id and scope triple, ignoring payloads that lack either id.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun SocketService.emitRoomMessageDeleted(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    val roomId = obj.optIntFlexible("roomId") ?: return
    val messageId = obj.optIntFlexible("messageId") ?: return
    // Scope defaults to "me" when absent.
    val scope = obj.optString("scope", "me")
    _roomMessageDeleted.emit(Triple(roomId, messageId, scope))
}
