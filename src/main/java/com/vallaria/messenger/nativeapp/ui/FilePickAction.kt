package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class FilePickAction(
    private val filePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val showAttachMenu: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        filePicker.launch("*/*")
    }
}
