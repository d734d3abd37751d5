package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryItem

/**
 * Click action of a reaction button in the story viewer.
 * Updates local reaction state and notifies the parent.
 *
 * @param emoji         The emoji to apply to the story reaction.
 * @param onReact       Callback invoked with (storyId, emoji).
 * @param story         The current story item (provides story.id).
 * @param localReaction Mutable state holding the local emoji reaction.
 */
internal class StoryReactionAction(
    private val emoji: String,
    private val onReact: (storyId: Int, emoji: String) -> Unit,
    private val story: StoryItem,
    private val localReaction: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Local state is set before the callback, so the chosen emoji shows at once whatever
        // onReact does. Tapping the same emoji again sends it again.
        localReaction.value = emoji
        onReact(story.id, emoji)
    }
}
