package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StorySound

private class LibrarySoundsLoadedA(
    private val librarySounds: MutableState<List<StorySound>>,
    private val libraryLoading: MutableState<Boolean>,
) : (List<StorySound>) -> Unit {

    /**
     * Stores the sounds, then ends loading; an empty list still clears the flag.
     */
    override fun invoke(sounds: List<StorySound>) {
        librarySounds.value = sounds
        libraryLoading.value = false
    }
}
