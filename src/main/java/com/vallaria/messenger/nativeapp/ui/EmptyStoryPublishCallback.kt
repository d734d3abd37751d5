package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

/**
 * Publish callback that ignores every argument and does nothing.
 */
private object EmptyStoryPublishCallback : (String, String, List<Int>, StoryMusicSelection?) -> Unit {
    override fun invoke(
        p0: String,
        p1: String,
        p2: List<Int>,
        p3: StoryMusicSelection?,
    ) { }
}
