/*
 * Emits the room name from the first socket argument as approved, then signals a rooms-list
 * change.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class RoomJoinApprovedEmitter(private val args: Array<Any?>, private val service: SocketService) {
    suspend operator fun invoke() {
        val data = args.getOrNull(0) as? JSONObject
        // A missing or JSON-null name yields the fallback text below.
        val roomName = data?.optJSONObject("room")?.takeIf { it.has("name") && !it.isNull("name") }?.optString("name")
        service._roomJoinApproved.emit(roomName ?: "your requested room")
        service._roomsChanged.emit(Unit)
    }
}
