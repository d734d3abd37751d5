/*
 * Handles a tap on a user's story feed: it opens that feed's first unviewed story, if there is
 * one, and records the feed's position in the list.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryFeed

internal class StoryFeedSelectAction(
    private val stories: List<StoryFeed>,
    private val onOpenStory: (Int) -> Unit,
    private val selectedStoryFeedIndex: MutableState<Int?>
) : (StoryFeed) -> Unit {
    override fun invoke(feed: StoryFeed) {
        val firstUnviewed = feed.stories.firstOrNull { s -> !s.viewed }
        if (firstUnviewed != null) {
            onOpenStory(firstUnviewed.id)
        }
        val index = stories.indexOfFirst { s ->
            s.user.id == feed.user.id
        }
        // A user missing from stories gives -1 from indexOfFirst, which is stored as 0.
        selectedStoryFeedIndex.value = if (index >= 0) index else 0
    }
}
