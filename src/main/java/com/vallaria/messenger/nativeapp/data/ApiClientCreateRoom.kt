/*
 * Creates a room by posting its fields as JSON on the IO dispatcher and returns the parsed
 * summary.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun ApiClient.createRoom(
    name: String,
    description: String,
    category: String,
    isPrivate: Boolean,
): RoomSummary = withContext(Dispatchers.IO) {
    val body =
        JSONObject()
            .put("name", name)
            .put("description", description)
            .put("category", category)
            .put("isPrivate", isPrivate)
    val json = requestJson("POST", "/api/rooms", body, true)
    // A response that parseRoomSummary rejects with null surfaces as ApiException rather than a
    // null result.
    ApiClient.parseRoomSummary(json) ?: throw ApiException("Invalid room response")
}
