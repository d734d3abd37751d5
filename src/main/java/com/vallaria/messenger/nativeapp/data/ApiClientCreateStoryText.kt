/*
 * Publishes a text story whose colour comes from bgColor, following the same payload and parsing
 * steps as the image and video story calls.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun ApiClient.createStoryText(
    body: String,
    bgColor: String,
    privacy: String,
    audienceIds: List<Int>,
    music: StoryMusicSelection?,
): StoryItem = withContext(Dispatchers.IO) {
    // Named payload because the body parameter already holds the story text.
    val payload =
        JSONObject()
            .put("kind", "text")
            .put("body", body)
            .put("bgColor", bgColor)
            .put("privacy", privacy)
    if (audienceIds.isNotEmpty()) {
        payload.put("audienceIds", JSONArray(audienceIds))
    }
    putStoryMusic(payload, music)
    val json = requestJson("POST", "/api/stories", payload, true)
    // A missing story key throws JSONException; a null parse throws ApiException.
    ApiClient.parseStoryItem(json.getJSONObject("story")) ?: throw ApiException("Invalid story response")
}
