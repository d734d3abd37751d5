package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StorySound

private class LibrarySoundsLoadedB(
    private val librarySounds: MutableState<List<StorySound>>,
    private val libraryLoading: MutableState<Boolean>,
) : (List<StorySound>) -> Unit {

    /**
     * Same as the A variant: the list is replaced and loading always ends.
     */
    override fun invoke(sounds: List<StorySound>) {
        librarySounds.value = sounds
        libraryLoading.value = false
    }
}
