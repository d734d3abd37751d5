/*
 * Reshares an existing story under a new privacy setting via POST and returns the server's copy,
 * parsed from "story".
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

/** Body: **`privacy`**, plus **`audienceIds`** when the list is not empty. */
internal suspend fun reshareStory(
    client: ApiClient,
    storyId: Int,
    privacy: String,
    audienceIds: List<Int>,
): StoryItem {
    val body = JSONObject().put("privacy", privacy)
    if (audienceIds.isNotEmpty()) {
        // JSONArray sends the ids as a JSON number array, e.g. [3, 7].
        body.put("audienceIds", JSONArray(audienceIds))
    }
    val json = client.requestJson("POST", "/api/stories/$storyId/reshare", body, true)
    val s = json.getJSONObject("story")
    return ApiClient.parseStoryItem(s) ?: throw ApiException("Invalid story response")
}
