/*
 * Emits the room name from the first socket argument as rejected, then signals a rooms-list
 * change.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class RoomJoinRejectedEmitter(private val args: Array<Any?>, private val service: SocketService) {
    suspend operator fun invoke() {
        val data = args.getOrNull(0) as? JSONObject
        // The has/isNull check keeps a JSON-null name from being read, so the fallback is used.
        val roomName = data?.optJSONObject("room")?.takeIf { it.has("name") && !it.isNull("name") }?.optString("name")
        service._roomJoinRejected.emit(roomName ?: "the room")
        service._roomsChanged.emit(Unit)
    }
}
