package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem

/**
 * Tap-gesture handler for the story viewer.
 * Sets the hold flag while the finger is pressed and advances to the next story
 * once the press is released (not when it is cancelled).
 *
 * @param holdingStory     Mutable state flag toggled while the finger is pressed.
 * @param stories          The current story feed's items list.
 * @param feeds            All story feeds (passed on to [goNext]).
 * @param onDismiss        Passed on to [goNext].
 * @param index            Mutable index of the currently visible story.
 * @param feedIndex        Mutable index of the currently visible feed.
 */
internal class StoryViewerForwardTapGestures(
    private val holdingStory: MutableState<Boolean>,
    private val stories: List<StoryItem>,
    private val feeds: List<StoryFeed>,
    private val onDismiss: () -> Unit,
    private val index: MutableIntState,
    private val feedIndex: MutableIntState,
) : suspend (PointerInputScope) -> Unit {

    override suspend fun invoke(scope: PointerInputScope) {
        // onPress runs once per press. tryAwaitRelease returns false when the press is cancelled
        // rather than lifted, so a cancelled press only clears the hold flag and stays on the
        // current story.
        scope.detectTapGestures(
            onPress = {
                holdingStory.value = true
                val released = tryAwaitRelease()
                holdingStory.value = false
                if (released) goNext(stories, feeds, onDismiss, index, feedIndex)
            },
        )
    }
}
