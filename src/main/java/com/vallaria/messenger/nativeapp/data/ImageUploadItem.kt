/*
 * Tracks one upload item; starts with progress 0, QUEUED status, no error.
 */
package com.vallaria.messenger.nativeapp.data

data class ImageUploadItem(
    val id: String,
    val filename: String,
    val previewUri: String,
    val progress: Int = 0,
    val status: ImageUploadStatus = ImageUploadStatus.QUEUED,
    val error: String? = null,
)
