/*
 * Parses a room members event and emits the room id, paired with its member list, on _roomMembers.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.RoomMember
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SocketService.handleRoomMembers(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val roomId = payload.optIntFlexible("roomId") ?: return
    val membersJson = payload.optJSONArray("members") ?: JSONArray()
    val members = buildList<RoomMember> {
        for (i in 0 until membersJson.length()) {
            // Entries that are not objects, or that parseRoomMember rejects, are dropped, and an
            // absent array emits an empty list.
            membersJson.optJSONObject(i)?.let(ApiClient::parseRoomMember)?.let(::add)
        }
    }
    _roomMembers.emit(roomId to members)
}
