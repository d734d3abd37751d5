/*
 * Describes an attachment and works out its kind from the mime type, the file name and the URL
 * path. The isAudio check excludes anything isVideo accepts, so video wins whenever both match.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONArray

/** File attachment on a 1:1 message. */
data class FileMeta(
    val url: String,
    val name: String,
    val size: Long = 0,
    val mime: String = "application/octet-stream",
    val durationMs: Long = 0,
    val voice: Boolean = false,
    /** E2EE flags */
    val enc: Boolean = false,
    val iv: String? = null,
    val wraps: JSONArray? = null,
    val v: Int = 0,
) {
    /**
     * enc=true with a blank or null iv still counts as unencrypted.
     */
    val isEncrypted: Boolean
        get() = enc && !iv.isNullOrBlank()

    fun absoluteUrl(base: String = ApiClient.BASE_URL): String =
        MediaUrl.resolve(url, base = base) ?: url

    val isVideo: Boolean
        get() = mime.startsWith("video/") ||
            name.endsWith(".mp4", true) ||
            name.endsWith(".mov", true) ||
            name.endsWith(".m4v", true) ||
            pathLooksLikeVideo() ||
            (name.endsWith(".webm", true) && mime.startsWith("video/"))

    private fun pathLooksLikeVideo(): Boolean {
        // The query string is dropped first, so "clip.MP4?t=1" becomes "clip.mp4" and matches.
        val path = url.substringBefore('?').lowercase()
        return path.endsWith(".mp4") || path.endsWith(".mov") || path.endsWith(".m4v") ||
            (path.endsWith(".webm") && mime.startsWith("video/"))
    }

    /**
     * A .webm name with mime "audio/webm" counts as audio, while "video/webm" counts as video.
     */
    val isAudio: Boolean
        get() = !isVideo && (
            voice ||
            mime.startsWith("audio/") ||
            name.endsWith(".m4a", true) ||
            name.endsWith(".mp3", true) ||
            name.endsWith(".ogg", true) ||
            name.endsWith(".aac", true) ||
            (name.endsWith(".webm", true) && !mime.startsWith("video/")) ||
            name.endsWith(".wav", true)
        )

    /**
     * Any mime containing "pdf", case-insensitively, is enough.
     */
    val isPdf: Boolean
        get() = mime.equals("application/pdf", true) ||
            mime.contains("pdf", true) ||
            name.endsWith(".pdf", true) ||
            url.substringBefore('?').endsWith(".pdf", true)
}
