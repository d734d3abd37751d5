/*
 * Replaces the rooms list state with parsed room summaries, then calls emitSubscribeMemberRooms.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import org.json.JSONArray
import org.json.JSONObject

internal fun SocketService.updateRoomsList(args: Array<out Any?>) {
    val obj = args.firstOrNull() as? JSONObject ?: return
    // A missing rooms array clears the list.
    val arr = obj.optJSONArray("rooms") ?: JSONArray()
    // Non-object entries and failed parses are skipped.
    val list = (0 until arr.length()).mapNotNull { idx ->
        arr.optJSONObject(idx)?.let { ApiClient.parseRoomSummary(it) }
    }
    _roomsList.value = list
    emitSubscribeMemberRooms()
}
