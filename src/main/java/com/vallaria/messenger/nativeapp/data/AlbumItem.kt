package com.vallaria.messenger.nativeapp.data

import org.json.JSONArray
import org.json.JSONObject

/** A single item of an album (shared photos or videos). */
data class AlbumItem(
    val id: String,
    val url: String,
    val kind: String = "image",
    /**
     * Filename of the item.
     * "file" acts as a generic fallback so the filename is never empty;
     * its extension is used by the type detection in [isVideo].
     */
    val name: String = "file",
    val size: Long = 0L,
    /**
     * MIME type of the item, also used by the type detection in [isVideo].
     */
    val mime: String = "application/octet-stream",
    /** True when this item's bytes are end-to-end encrypted. */
    val enc: Boolean = false,
    val iv: String? = null,
    val wraps: JSONArray? = null,
    val v: Int = 0,
) {
    /**
     * True when this item is a video.
     * Checks the explicit [kind] field first, then falls back to [mime] and
     * [name] extension.
     */
    val isVideo: Boolean
        get() = kind == "video"
            || mime.startsWith("video/")
            || name.endsWith(".mp4", ignoreCase = true)
            || name.endsWith(".mov", ignoreCase = true)
            || name.endsWith(".m4v", ignoreCase = true)

    /**
     * An enc flag with a null or blank iv counts as not encrypted.
     */
    val isEncrypted: Boolean get() = enc && !iv.isNullOrBlank()

    /**
     * Resolve a same-origin/relative storage URL to an absolute URL against the
     * public API base.
     */
    fun absoluteUrl(base: String = ApiClient.BASE_URL): String =
        MediaUrl.resolve(url, base = base) ?: url

    /** The single-file view of this item. */
    fun asFileMeta() = FileMeta(
        url      = url,
        name     = name,
        size     = size,
        mime     = mime,
        enc      = enc,
        iv       = iv,
        wraps    = wraps,
        v        = v,
    )

    /**
     * Wire representation for album JSON.
     * [mime] is always included.
     */
    fun toWireJson(): JSONObject = JSONObject()
        .put("id",   id)
        .put("url",  url)
        // The wire kind is derived from isVideo.
        .put("kind", if (isVideo) "video" else "image")
        .put("name", name)
        .put("size", size)
        .put("mime", mime)
        .apply {
            // Only stamp the E2EE fields when the item really is encrypted —
            // a plain item must not advertise enc=true with a null iv.
            if (enc && !iv.isNullOrBlank()) {
                // Written only under the same test as isEncrypted, so enc=true never goes out
                // without an iv.
                put("enc", true)
                put("iv",  iv)
                // Non-positive versions are sent as 3: v=0 gives "v":3, while v=2 stays 2.
                put("v",   if (v > 0) v else 3)
                // Key wrappers go under the short key "w" and are left out when wraps is null.
                if (wraps != null) put("w", wraps)
            }
        }
}
