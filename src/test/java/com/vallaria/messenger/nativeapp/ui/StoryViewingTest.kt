package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.mutableIntStateOf
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.data.StoryUser
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rule the story viewer steps by: within a feed, then across feeds. */
class StoryViewingTest {
    private fun feed(userId: Int, vararg storyIds: Int): StoryFeed {
        val user = StoryUser(userId, "user$userId", "User $userId")
        return StoryFeed(user, stories = storyIds.map { StoryItem(id = it, user = user) })
    }

    @Test fun goNextAndGoPrevOrFeedCrossFromFeedToFeed() {
        val feeds = listOf(feed(1, 10, 11), feed(2, 20, 21), feed(3, 30))
        val feedIndex = mutableIntStateOf(0)
        val index = mutableIntStateOf(1)
        var dismissed = 0

        // Last story of the first feed: on to the first story of the second.
        goNext(feeds[0].stories, feeds, { dismissed++ }, index, feedIndex)
        assertEquals(listOf(1, 0), listOf(feedIndex.intValue, index.intValue))

        // First story of the second feed: back to the previous feed.
        goPrevOrFeed(feeds, index, feedIndex)
        assertEquals(0, feedIndex.intValue)

        // Last story of the last feed: the viewer is dismissed.
        feedIndex.intValue = 2
        index.intValue = 0
        goNext(feeds[2].stories, feeds, { dismissed++ }, index, feedIndex)
        assertEquals(1, dismissed)
        assertEquals(listOf(2, 0), listOf(feedIndex.intValue, index.intValue))
    }
}
