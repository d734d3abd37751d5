package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.StorySound

internal class LibrarySoundsListener(
    private val librarySounds: MutableState<List<StorySound>>,
    private val libraryLoading: MutableState<Boolean>
) : (List<StorySound>) -> Unit {
    /**
     * The list is stored before loading is cleared, so loading ends with the new sounds already
     * set.
     */
    override fun invoke(list: List<StorySound>) {
        librarySounds.value = list
        libraryLoading.value = false
    }
}
