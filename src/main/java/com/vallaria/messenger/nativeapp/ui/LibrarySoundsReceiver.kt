package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StorySound

/**
 * Stores the loaded sounds and ends loading; an empty list still clears loading.
 */
private class LibrarySoundsReceiver(private val librarySounds: MutableState<List<StorySound>>, private val libraryLoading: MutableState<Boolean>) : (List<StorySound>) -> Unit {
    override fun invoke(sounds: List<StorySound>) {
        librarySounds.value = sounds
        libraryLoading.value = false
    }
}
