/*
 * Library sound that a story can use as music.
 */
package com.vallaria.messenger.nativeapp.data

/** Звук для музыки в истории. */
data class StorySound(
    val id: Int,
    val url: String,
    val mime: String? = null,
    val title: String = "Sound",
    val artist: String? = null,
    val usageCount: Int = 0,
    val sampleStoryId: Int? = null,
    val createdAt: String? = null,
    val createdBy: StoryUser? = null,
) {
    /**
     * Resolves url against base, falling back to the raw url when resolution yields null.
     */
    fun resolvedUrl(base: String = ApiClient.BASE_URL): String = MediaUrl.resolve(url, base = base) ?: url
}
