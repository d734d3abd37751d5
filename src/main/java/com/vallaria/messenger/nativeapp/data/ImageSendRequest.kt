/*
 * Immutable record pairing raw image bytes with filename, MIME type and preview URI.
 */
package com.vallaria.messenger.nativeapp.data

data class ImageSendRequest(
    val bytes: ByteArray,
    val filename: String,
    val mime: String,
    val previewUri: String,
)
