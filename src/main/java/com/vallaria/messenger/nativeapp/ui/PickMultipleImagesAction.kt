package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState

/** Action « images et vidéos » du menu de pièces jointes de [ChatScreen]. */
internal class PickMultipleImagesAction(
    private val multiImagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val showAttachMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu closes before the picker opens.
        showAttachMenu.value = false
        // The system picker is limited to images and videos, and several can be selected at once.
        multiImagePicker.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo)
        )
    }
}
