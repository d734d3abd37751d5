package com.vallaria.messenger.nativeapp.ui

import java.io.File

/** A file exported for sharing, with its MIME type. */
private data class ExportedShareFile(
    val file: File,
    val mime: String,
)
