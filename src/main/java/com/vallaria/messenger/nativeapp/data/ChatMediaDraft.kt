/*
 * Holds picked media bytes with a name, MIME type and preview before sending, and derives video or
 * image from the MIME prefix.
 */
package com.vallaria.messenger.nativeapp.data

data class ChatMediaDraft(
    val id: String,
    val bytes: ByteArray,
    val filename: String,
    val mime: String,
    val previewUri: String,
    val caption: String = "",
) {
    val isVideo: Boolean get() = mime.startsWith("video/")
    val isImage: Boolean get() = mime.startsWith("image/")
}
