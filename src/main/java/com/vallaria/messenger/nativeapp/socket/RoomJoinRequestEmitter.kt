/*
 * Builds a join-request event from the first socket argument and emits it, then signals a
 * rooms-list change; a payload with no resolvable room id emits nothing.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

internal class RoomJoinRequestEmitter(private val args: Array<Any?>, private val service: SocketService) {
    suspend operator fun invoke() {
        val data = args.getOrNull(0) as? JSONObject ?: return
        val room = data.optJSONObject("room")
        // Prefer the nested room id, fall back to a top-level "roomId"
        val roomId = room?.let { with(service) { it.optIntFlexible("id") } } ?: with(service) { data.optIntFlexible("roomId") } ?: return
        // A missing sender id becomes 0, missing names get placeholders, and the request id stays
        // null when absent.
        service._roomJoinRequest.emit(SocketService.RoomJoinRequestEvent(roomId, room?.optString("name", "Room") ?: "Room", with(service) { data.optIntFlexible("fromId") } ?: 0, data.optString("fromName", "Someone"), data.optJSONObject("request")?.let { with(service) { it.optIntFlexible("id") } }))
        service._roomsChanged.emit(Unit)
    }
}
