/*
 * Caps a draft's caption at 600 characters and sends a copy of the draft carrying that caption to
 * the update callback.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

internal class StoryDraftCaptionLimit(
    private val onUpdateDraft: (StoryMediaDraft) -> Unit,
    private val draft: StoryMediaDraft
) : (String) -> Unit {
    override fun invoke(caption: String) {
        onUpdateDraft(draft.copy(caption = caption.take(600)))
    }

}
