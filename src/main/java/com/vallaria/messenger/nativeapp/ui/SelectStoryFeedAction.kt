/*
 * Handles a tap on a user's story ring by marking that feed's first unviewed story as viewed and
 * selecting the feed's position in the list.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState

import com.vallaria.messenger.nativeapp.data.StoryFeed

internal class SelectStoryFeedAction(
    private val stories: List<StoryFeed>,
    private val onMarkViewed: (Int) -> Unit,
    private val selectedStoryFeedIndex: MutableIntState,
) : Function1<StoryFeed, Unit> {
    override fun invoke(feed: StoryFeed) {
        // If every story in the feed is already viewed, onMarkViewed is not called.
        val story = feed.stories.firstOrNull { !it.viewed }
        if (story != null) {
            onMarkViewed(story.id)
        }
        // Matches by user id, not by object identity. With feeds for users [5, 9], tapping user 9
        // gives 1. A feed missing from the list gives -1, which falls back to 0 below.
        val index = stories.indexOfFirst { f -> f.user.id == feed.user.id }
        selectedStoryFeedIndex.intValue =
            if (index >= 0) {
                index
            } else {
                0
            }
    }
}
