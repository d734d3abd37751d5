package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryItem

/**
 * Handles reshare submission: fires the reshare callback with
 * current privacy settings, hides the sheet, and dismisses the story viewer.
 *
 * @param onReshare       Reshare callback (statusId, privacy, friendIds).
 * @param story           The story whose reshare is being confirmed.
 * @param onDismiss       Called to close the whole story viewer.
 * @param resharePrivacy  Mutable holder of the selected privacy option.
 * @param reshareIds      Mutable holder of selected friend IDs.
 * @param showReshare     Toggle that controls reshare sheet visibility.
 */
internal class ReshareSubmitAction(
    private val onReshare: (statusId: Int, privacy: String, friendIds: List<Int>) -> Unit,
    private val story: StoryItem,
    private val onDismiss: () -> Unit,
    private val resharePrivacy: MutableState<String>,
    private val reshareIds: MutableState<Set<Int>>,
    private val showReshare: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The callback runs first and gets the current privacy and selection. The set becomes a
        // list in the set's iteration order, and an empty selection passes an empty list.
        onReshare(story.id, resharePrivacy.value, reshareIds.value.toList())
        // The sheet is hidden before the whole viewer is dismissed.
        showReshare.value = false
        onDismiss()
    }
}
