package com.vallaria.messenger.nativeapp.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher

internal class OpenGallery(
    private val gallery: ManagedActivityResultLauncher<String, Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        gallery.launch("image/*")
    }
}
