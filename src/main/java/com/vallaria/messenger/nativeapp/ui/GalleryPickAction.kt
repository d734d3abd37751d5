/*
 * Closes the attach menu and launches the visual media picker, limited to images and videos.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import android.net.Uri

internal class GalleryPickAction(
    private val mediaPicker: ManagedActivityResultLauncher<androidx.activity.result.PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        // The launcher's result type is a list of URIs, so the callback may receive more than one
        // item.
        mediaPicker.launch(androidx.activity.result.PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
}
