/*
 * Adapts the view model's createImageStory to a seven-argument function type, so a story composer
 * can take it as a plain callback for image bytes, file details, caption, privacy, audience and
 * optional music.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class CreateImageStoryAction(
    private val vm: AppViewModel,
) : (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        // Arguments go through by position, so the four String parameters must stay in the same
        // order on both sides.
        vm.createImageStory(bytes, filename, mime, caption, privacy, audienceIds, selection)
    }
}
