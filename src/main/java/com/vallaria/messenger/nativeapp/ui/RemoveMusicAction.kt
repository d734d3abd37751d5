package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

private class RemoveMusicAction(
    private val onUpdateDraft: (StoryMediaDraft) -> Unit,
    private val draft: StoryMediaDraft,
) : () -> Unit {
    /**
     * Copy changes only sound; every other draft field is kept.
     */
    override fun invoke() {
        onUpdateDraft(draft.copy(sound = null))
    }

}
