/*
 * Wraps the forward step as a plain () -> Unit, so it can be passed wherever a no-argument
 * callback is expected.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem

internal class GoNextAction(
    private val stories: List<StoryItem>,
    private val feeds: List<StoryFeed>,
    private val onDismiss: () -> Unit,
    private val index: MutableIntState,
    private val feedIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Each call hands the same captured lists and states to goNext.
        goNext(stories, feeds, onDismiss, index, feedIndex)
    }

}
