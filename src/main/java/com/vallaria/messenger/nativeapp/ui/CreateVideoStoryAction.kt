/*
 * Adapts the view model's createVideoStory to an eight-argument callback. It matches the
 * image-story action but adds a nullable duration in milliseconds after the caption.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class CreateVideoStoryAction(
    private val vm: AppViewModel,
) : (ByteArray, String, String, String, Long?, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
        durationMs: Long?,
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        // durationMs, possibly null, passes through unchanged; arguments go by position, so the
        // String order must match.
        vm.createVideoStory(bytes, filename, mime, caption, durationMs, privacy, audienceIds, selection)
    }
}
