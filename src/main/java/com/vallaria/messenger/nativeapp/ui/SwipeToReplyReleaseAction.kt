package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState

/** Release handler — triggers the reply once the swipe passed 45% of [maxPx], then resets the offset. */
internal class SwipeToReplyReleaseAction(
    private val maxPx: Float,
    private val onReply: () -> Unit,
    private val offsetX: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Strictly above 45%: with maxPx 100, an offset of 45 does not reply; the reset follows
        // either way.
        if (offsetX.floatValue > maxPx * 0.45f) {
            onReply()
        }
        offsetX.floatValue = 0f
    }
}
