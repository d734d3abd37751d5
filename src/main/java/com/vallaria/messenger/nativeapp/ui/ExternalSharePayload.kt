package com.vallaria.messenger.nativeapp.ui

import android.content.Intent

/** Holds the intent used for an external share. */
private data class ExternalSharePayload(
    val intent: Intent,
)
