/*
 * Applies a music pick to the story drafts. A null pick sets an error. Otherwise the selection
 * goes onto the targeted draft, or into pending music when there is no target.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryMusicPickerCallback(
    private val storyMediaError: MutableState<String?>,
    private val musicTargetDraftId: MutableState<String?>,
    private val storyDrafts: MutableState<List<StoryMediaDraft>>,
    private val pendingStoryMusic: MutableState<StoryMusicSelection?>,
) : (StoryMusicSelection?) -> Unit {
    override fun invoke(selection: StoryMusicSelection?) {
        if (selection == null) {
            storyMediaError.value = "Could not upload music"
            return
        }
        val targetId = musicTargetDraftId.value
        if (targetId != null) {
            // Replaces the list with a copy in which only the draft matching targetId gets the
            // music.
            storyDrafts.value = storyDrafts.value.map { draft ->
                if (draft.id == targetId) draft.copy(music = selection) else draft
            }
        } else {
            pendingStoryMusic.value = selection
        }
        // Reached only on success, so a null pick leaves the target set.
        musicTargetDraftId.value = null
    }
}
