/*
 * Wraps the backward step as a () -> Unit, capturing the feed list and both index states for
 * goPrevOrFeed.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import com.vallaria.messenger.nativeapp.data.StoryFeed

private class GoPrevAction(
    private val feeds: List<StoryFeed>,
    private val index: MutableIntState,
    private val feedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goPrevOrFeed(feeds, index, feedIndex)
    }

}
