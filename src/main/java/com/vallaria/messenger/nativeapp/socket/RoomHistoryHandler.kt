/*
 * Parses a room history event and emits the room id, paired with its messages, on _roomHistory.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.RoomMessage
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun SocketService.handleRoomHistory(args: Array<out Any?>) {
    val payload = args.firstOrNull() as? JSONObject ?: return
    val roomId = payload.optIntFlexible("roomId") ?: return
    val historyJson = payload.optJSONArray("history") ?: JSONArray()
    val history = buildList<RoomMessage> {
        for (i in 0 until historyJson.length()) {
            // Entries that are not objects, or that parseRoomMessage rejects, are skipped, and a
            // missing array gives an empty list.
            historyJson.optJSONObject(i)?.let(ApiClient::parseRoomMessage)?.let(::add)
        }
    }
    _roomHistory.emit(roomId to history)
}
