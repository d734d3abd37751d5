/*
 * Publishes a video story, built like the image story but with an optional duration field.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.createStoryVideo(
    caption: String,
    mediaUrl: String,
    mediaMime: String,
    privacy: String,
    durationMs: Long?,
    audienceIds: List<Int>,
    music: StoryMusicSelection?,
): StoryItem = withContext(Dispatchers.IO) {
    val body =
        JSONObject()
            .put("kind", "video")
            .put("body", caption)
            .put("mediaUrl", mediaUrl)
            .put("mediaMime", mediaMime)
            .put("privacy", privacy)
    // Only positive durations are sent: null, 0 or -5 drop the field, while 15000 is sent as
    // durationMs 15000.
    durationMs?.takeIf { it > 0 }?.let { body.put("durationMs", it) }
    // Empty audience lists are omitted rather than sent as an empty array.
    if (audienceIds.isNotEmpty()) {
        body.put("audienceIds", JSONArray(audienceIds))
    }
    putStoryMusic(body, music)
    val json = requestJson("POST", "/api/stories", body, true)
    ApiClient.parseStoryItem(json.getJSONObject("story")) ?: throw ApiException("Invalid story response")
}
