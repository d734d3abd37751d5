/*
 * Publishes an image story: builds a JSON payload with the caption as body, adds optional audience
 * and music fields, posts it, and parses the returned story object.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.createStoryImage(
    caption: String,
    mediaUrl: String,
    mediaMime: String,
    privacy: String,
    audienceIds: List<Int>,
    music: StoryMusicSelection?,
): StoryItem = withContext(Dispatchers.IO) {
    val body =
        JSONObject()
            .put("kind", "image")
            .put("body", caption)
            .put("mediaUrl", mediaUrl)
            .put("mediaMime", mediaMime)
            .put("privacy", privacy)
    // An empty list leaves audienceIds out of the payload entirely.
    if (audienceIds.isNotEmpty()) {
        body.put("audienceIds", JSONArray(audienceIds))
    }
    putStoryMusic(body, music)
    val json = requestJson("POST", "/api/stories", body, true)
    // getJSONObject throws if the response has no story key.
    ApiClient.parseStoryItem(json.getJSONObject("story")) ?: throw ApiException("Invalid story response")
}
