/*
 * Holds one picked story media item before upload and derives its trimmed clip length.
 */
package com.vallaria.messenger.nativeapp.data

/**
 * Один выбранный пользователем медиафайл в редакторе (до загрузки).
 */
data class StoryMediaDraft(
    val id: String,
    val uriString: String,
    val kind: String,
    val mime: String,
    val displayName: String,
    val caption: String = "",
    val music: StoryMusicSelection? = null,
    val videoDurationMs: Long? = null,
    val trimStartMs: Long = 0L,
    val trimEndMs: Long? = null,
) {
    val isVideo: Boolean get() = kind == "video"

    /**
     * An unset trim end falls back to the video duration, then 0; e.g. duration 9000 and start
     * 2000 give a 7000 clip.
     */
    val effectiveTrimEndMs: Long get() = trimEndMs ?: videoDurationMs ?: 0L
    /**
     * A start past the end clamps to 0.
     */
    val clipDurationMs: Long
        get() = (effectiveTrimEndMs - trimStartMs).coerceAtLeast(0L)
}
