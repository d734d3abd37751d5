package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

internal class RemoveMusicAction(
    private val onUpdateDraft: (StoryMediaDraft) -> Unit,
    private val draft: StoryMediaDraft,
) : () -> Unit {
    /**
     * Copy changes only music; every other draft field is kept.
     */
    override fun invoke() {
        onUpdateDraft(draft.copy(music = null))
    }

}
