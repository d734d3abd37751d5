/*
 * A story publish callback that takes text, privacy, audience ids and optional music, and ignores
 * all of them.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

private object EmptyStoryPublishCallback : (String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        text: String,
        privacy: String,
        audienceIds: List<Int>,
        music: StoryMusicSelection?,
    ) { }
}
