/*
 * Holds one story's content, media and music links, privacy audience, reactions and author, with
 * getters that classify the media and helpers that hand stored links to MediaUrl.resolve.
 */
package com.vallaria.messenger.nativeapp.data

/** A single story. */
data class StoryItem(
    val id: Int,
    val kind: String = "text",
    val body: String = "",
    val mediaUrl: String? = null,
    val mediaMime: String? = null,
    val bgColor: String = "#5c2d91",
    val createdAt: String? = null,
    val expiresAt: String? = null,
    val viewed: Boolean = false,
    val viewerCount: Int = 0,
    val privacy: String = "contacts",
    val audienceIds: List<Int> = emptyList(),
    val durationMs: Long? = null,
    val musicUrl: String? = null,
    val musicMime: String? = null,
    val muteOriginalAudio: Boolean = false,
    val soundId: Int? = null,
    val musicTitle: String? = null,
    val musicArtist: String? = null,
    val resharedFromId: Int? = null,
    val resharedFrom: StoryUser? = null,
    /** Viewer's current reaction on this story. */
    val myReaction: String? = null,
    val reactionCount: Int = 0,
    val user: StoryUser,
) {
    /**
     * True only when kind is exactly "image" and mediaUrl is non-null and non-blank; an "image"
     * story with a blank URL gives false here.
     */
    val isImage: Boolean get() = kind == "image" && !mediaUrl.isNullOrBlank()
    /**
     * Same check as isImage, for kind "video".
     */
    val isVideo: Boolean get() = kind == "video" && !mediaUrl.isNullOrBlank()
    /**
     * The base defaults to ApiClient.BASE_URL. A null mediaUrl is still passed on, and
     * MediaUrl.resolve decides what comes back.
     */
    fun resolvedMediaUrl(base: String = ApiClient.BASE_URL) = MediaUrl.resolve(mediaUrl, base = base)
    /**
     * Resolves musicUrl the same way.
     */
    fun resolvedMusicUrl(base: String = ApiClient.BASE_URL) = MediaUrl.resolve(musicUrl, base = base)
}
