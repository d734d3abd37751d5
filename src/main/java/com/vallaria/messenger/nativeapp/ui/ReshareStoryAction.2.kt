package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class ReshareStoryAction(
    private val vm: AppViewModel,
) : (Int, String, List<Int>) -> Unit {
    /**
     * privacy and audienceIds pass through unchanged along with the story id.
     */
    override fun invoke(id: Int, privacy: String, audienceIds: List<Int>) {
        vm.reshareStory(id, privacy, audienceIds)
    }
}
