package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class StoryImagePickAction(
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacy: MutableState<String?>,
    private val pendingStoryAudienceIds: MutableState<List<Int>?>
) : () -> Unit {
    override fun invoke() {
        // Each pick starts again from these defaults and drops earlier choices.
        pendingStoryPrivacy.value = "contacts"
        pendingStoryAudienceIds.value = emptyList()
        storyImagePicker.launch("image/*")
    }
}
