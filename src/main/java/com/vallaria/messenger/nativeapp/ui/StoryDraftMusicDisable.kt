/*
 * Turns music off for one draft by sending the update callback a draft copy whose music is the
 * held selection with enabled false.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class StoryDraftMusicDisable(
    private val onUpdateDraft: (StoryMediaDraft) -> Unit,
    private val draft: StoryMediaDraft,
    private val music: StoryMusicSelection
) : () -> Unit {
    override fun invoke() {
        // The result's music comes from the held selection, not from draft.music.
        onUpdateDraft(draft.copy(music = music.copy(enabled = false)))
    }

}
