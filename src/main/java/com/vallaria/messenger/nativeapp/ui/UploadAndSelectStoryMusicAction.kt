package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class UploadAndSelectStoryMusicAction(
    private val vm: AppViewModel,
) : (ByteArray, String, String, (StoryMusicSelection) -> Unit) -> Unit {
    /**
     * onResult is named because the defaulted fourth parameter comes before it. It receives a
     * StoryMusicSelection.
     */
    override fun invoke(
        bytes: ByteArray,
        filename: String,
        mime: String,
        onResult: (StoryMusicSelection) -> Unit,
    ) {
        // The fourth parameter keeps its default value.
        vm.uploadAndSelectStoryMusic(bytes, filename, mime, onResult = onResult)
    }
}
