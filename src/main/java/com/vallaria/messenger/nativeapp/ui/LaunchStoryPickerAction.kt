/*
 * Resets the pending story privacy to "contacts" and clears the chosen audience, then opens the
 * system picker for images of any subtype.
 */
package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class LaunchStoryPickerAction(
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacy: MutableState<String>,
    private val pendingStoryAudienceIds: MutableState<List<Int>>,
) : Function0<Unit> {
    override fun invoke() {
        pendingStoryPrivacy.value = "contacts"
        pendingStoryAudienceIds.value = emptyList()
        // Runs after both resets, so a new pick never starts with a privacy or audience left from
        // an earlier pick.
        storyImagePicker.launch("image/*")
    }
}
