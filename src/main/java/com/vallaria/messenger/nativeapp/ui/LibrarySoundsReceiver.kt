/*
 * Delivers a loaded sound list into Compose state and ends the loading flag in the same call.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StorySound

internal class LibrarySoundsReceiver(private val librarySounds: MutableState<List<StorySound>>, private val libraryLoading: MutableState<Boolean>) : (List<StorySound>) -> Unit {
    override fun invoke(sounds: List<StorySound>) {
        librarySounds.value = sounds
        // The loading flag is cleared only after the list is stored, and this happens even when
        // the list is empty.
        libraryLoading.value = false
    }
}
