/*
 * Registers a story sound by POSTing its URL and metadata, then turns the response's "sound"
 * object into a StorySound.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject

/** Body: **url** and optional **mime**, **title**, **artist** (sent only when not blank). */
internal suspend fun registerStorySound(
    client: ApiClient,
    url: String,
    mime: String?,
    title: String?,
    artist: String?,
): StorySound {
    val body = JSONObject().put("url", url)
    if (!mime.isNullOrBlank()) body.put("mime", mime)
    if (!title.isNullOrBlank()) body.put("title", title)
    if (!artist.isNullOrBlank()) body.put("artist", artist)
    val json = client.requestJson("POST", "/api/story-sounds", body, true)
    val s = json.getJSONObject("sound")
    // A null parse result is turned into an ApiException rather than returned.
    return ApiClient.parseStorySound(s) ?: throw ApiException("Invalid sound response")
}
