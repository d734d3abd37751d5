/*
 * Pointer-input handler for the story viewer's back area. While a finger is down, it marks the
 * story as held through the shared state. A completed tap then steps back through goPrevOrFeed,
 * using the captured feeds and index states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.vallaria.messenger.nativeapp.data.StoryFeed

internal class StoryViewerBackTapGestures(
    private val holdingStory: MutableState<Boolean>,
    private val feeds: List<StoryFeed>,
    private val index: MutableIntState,
    private val feedIndex: MutableIntState,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTapGestures(
            onPress = {
                // The story counts as held while pressed; a press that ends in a release steps back.
                holdingStory.value = true
                val released = tryAwaitRelease()
                holdingStory.value = false
                if (released) {
                    // A press that is cancelled rather than released only clears the hold and does
                    // not step back.
                    goPrevOrFeed(feeds, index, feedIndex)
                }
            },
        )
    }

}
