package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

/**
 * Answers every story viewer request with an empty list.
 */
internal object StoryViewerDialogEmptyViewersLoader : (Int, (List<StoryViewerInfo>) -> Unit) -> Unit {
    /**
     * The callback runs before invoke returns, whatever storyId is passed.
     */
    override fun invoke(storyId: Int, callback: (List<StoryViewerInfo>) -> Unit) {
        callback(emptyList())
    }
}
