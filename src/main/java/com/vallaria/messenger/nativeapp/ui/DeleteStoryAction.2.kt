package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryItem

private class DeleteStoryAction(
    private val onDeleteStory: (Int) -> Unit,
    private val story: StoryItem,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Deletes by the id captured at construction, then dismisses.
        onDeleteStory(story.id)
        onDismiss()
    }

}
