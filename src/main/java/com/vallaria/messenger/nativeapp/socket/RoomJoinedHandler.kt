/*
 * Parses a room joined event into a RoomSummary and its member list, and emits them as a pair on
 * _roomJoined.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomSummary
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SocketService.handleRoomJoined(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val roomJson = payload.optJSONObject("room") ?: return
    // A missing room object, or one that parseRoomSummary rejects, drops the whole event, members
    // included.
    val room: RoomSummary = ApiClient.parseRoomSummary(roomJson) ?: return
    val membersJson = payload.optJSONArray("members") ?: JSONArray()
    val members = buildList<RoomMember> {
        for (i in 0 until membersJson.length()) {
            // Member entries that cannot be parsed are skipped, and the event still goes out.
            membersJson.optJSONObject(i)?.let(ApiClient::parseRoomMember)?.let(::add)
        }
    }
    _roomJoined.emit(room to members)
}
