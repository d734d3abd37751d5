/*
 * Emits the room id from a room left event on _roomLeft, and ignores payloads without a readable
 * roomId.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal suspend fun SocketService.handleRoomLeft(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val roomId = payload.optIntFlexible("roomId") ?: return
    _roomLeft.emit(roomId)
}
