package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.StorySound

internal class LibrarySoundsCallback(
    private val librarySounds: MutableState<List<StorySound>>,
    private val libraryLoading: MutableState<Boolean>,
) : Function1<List<StorySound>, Unit> {
    override fun invoke(list: List<StorySound>) {
        // An empty list still ends loading, so an empty library doesn't look stuck.
        librarySounds.value = list
        libraryLoading.value = false
    }
}
