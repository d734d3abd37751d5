/*
 * Applies a trim-slider change: it clamps the requested range to the clip, writes it to the
 * slider's range state, then sends the update callback a draft copy with the trim bounds in
 * milliseconds.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

internal class StoryDraftRangeChange(
    private val duration: Float,
    private val range: MutableState<ClosedFloatingPointRange<Float>>,
    private val onUpdateDraft: (StoryMediaDraft) -> Unit,
    private val draft: StoryMediaDraft
) : (ClosedFloatingPointRange<Float>) -> Unit {
    override fun invoke(next: ClosedFloatingPointRange<Float>) {
        // Keep the trimmed range at least 500 ms (where the clip allows) and at most 30 s long.
        val start = next.start.coerceIn(0f, duration)
        // With duration 40000, input 1000..1200 becomes 1000..1500; with duration 300, start 0
        // gives end 300.
        var end = next.endInclusive.coerceIn(minOf(start + 500f, duration), duration)
        // With duration 40000, input 2000..38000 spans 36000, so end drops to 32000.
        if (end - start > 30000f) end = start + 30000f
        range.value = start..end
        // The range state keeps the float values, while the draft gets whole milliseconds
        // truncated by toLong.
        onUpdateDraft(draft.copy(trimStartMs = start.toLong(), trimEndMs = end.toLong()))
    }

}
