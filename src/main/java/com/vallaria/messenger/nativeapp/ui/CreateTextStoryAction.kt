/*
 * Exposes the view model's createTextStory as a four-argument callback for text, privacy, audience
 * ids and optional music selection. Named arguments skip one view-model parameter, so callers of
 * this function type never supply it.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class CreateTextStoryAction(
    private val vm: AppViewModel,
) : (String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        text: String,
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        // The second parameter keeps its default value.
        vm.createTextStory(text, privacy = privacy, audienceIds = audienceIds, selection = selection)
    }
}
