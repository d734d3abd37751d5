/*
 * Callback that asks for the index after safeIndex, clamped so it never passes the last draft.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

internal class NextIndexAction(
    private val onIndexChange: (Int) -> Unit,
    private val safeIndex: Int,
    private val drafts: List<StoryMediaDraft>,
) : () -> Unit {
    override fun invoke() {
        // With safeIndex 2 and three drafts, 3 is clamped back to 2.
        onIndexChange((safeIndex + 1).coerceAtMost(drafts.lastIndex))
    }

}
