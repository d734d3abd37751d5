package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

/**
 * Click action of the viewers button.
 * Requests the viewer list via [onLoadViewers]; once it arrives, stores it and shows the viewers overlay.
 *
 * @param onLoadViewers  Callback to fetch viewers for a story; invoked with (storyId, onResult).
 * @param story          The current story item (provides story.id).
 * @param viewers        Mutable state to receive the loaded viewer list.
 * @param showViewers    Mutable flag controlling the viewers overlay visibility.
 */
internal class StoryViewersRequest(
    private val onLoadViewers: (statusId: Int, onResult: (List<StoryViewerInfo>) -> Unit) -> Unit,
    private val story: StoryItem,
    private val viewers: MutableState<List<StoryViewerInfo>>,
    private val showViewers: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The overlay opens only when onResult is called. Each click starts a new request, and
        // whichever result arrives last overwrites the list.
        onLoadViewers(story.id) { list ->
            viewers.value = list
            // The list is stored before the flag is set, so the overlay's first frame already
            // shows the loaded viewers.
            showViewers.value = true
        }
    }
}
