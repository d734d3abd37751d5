/*
 * Holds two callbacks: one sends a story id to the view model for deletion, the other pairs that
 * delete with closing the viewer. The second takes any (Int) -> Unit, so it can wrap the first.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryItem

internal class DeleteStoryAction(
    private val viewModel: AppViewModel,
) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.deleteStory(id)
}

/**
 * The story viewer's "delete" button.
 */
internal class DeleteStoryAndDismissAction(
    private val onDeleteStory: (Int) -> Unit,
    private val story: StoryItem,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Uses the story captured at construction, then dismisses only after the delete call has
        // returned.
        onDeleteStory(story.id)
        onDismiss()
    }

}
