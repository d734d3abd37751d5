package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

/**
 * Answers every story id at once with an empty viewer list.
 */
private object StoryViewerEmptyLoader : (Int, (List<StoryViewerInfo>) -> Unit) -> Unit {
    override fun invoke(storyId: Int, cb: (List<StoryViewerInfo>) -> Unit) { cb(emptyList()) }
}
