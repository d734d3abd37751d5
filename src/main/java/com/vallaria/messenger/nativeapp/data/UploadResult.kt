package com.vallaria.messenger.nativeapp.data

/** Result of a file upload. */
data class UploadResult(
    val url: String,
    val filename: String?,
    val originalName: String?,
    val size: Long,
    val mime: String,
    val kind: String,
)
