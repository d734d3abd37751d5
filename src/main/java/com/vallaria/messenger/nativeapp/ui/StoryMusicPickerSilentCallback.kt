/*
 * Applies a non-null music selection to the draft whose id is the current target, or holds it as
 * pending music when no target is set, then clears the target; a null selection changes nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

private class StoryMusicPickerSilentCallback(
    private val musicTargetDraftId: MutableState<String?>,
    private val storyDrafts: MutableState<List<StoryMediaDraft>>,
    private val pendingStoryMusic: MutableState<StoryMusicSelection?>
) : Function1<StoryMusicSelection?, Unit> {
    override fun invoke(selection: StoryMusicSelection?) {
        if (selection != null) {
            val targetId = musicTargetDraftId.value
            if (targetId != null) {
                // If no draft id matches, the selection is dropped.
                storyDrafts.value = storyDrafts.value.map { draft ->
                    if (draft.id == targetId) draft.copy(music = selection) else draft
                }
            } else {
                pendingStoryMusic.value = selection
            }
            // The next pick becomes pending unless a target is set again.
            musicTargetDraftId.value = null
        }
    }
}
