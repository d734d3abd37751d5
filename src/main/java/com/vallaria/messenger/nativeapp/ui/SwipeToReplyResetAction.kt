package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState

/** Reset handler — snaps the swipe offset back to zero. */
internal class SwipeToReplyResetAction(
    private val offsetX: MutableFloatState,
) : () -> Unit {
    /**
     * Clears the offset without the 45% check, so onReply is never called.
     */
    override fun invoke() {
        offsetX.floatValue = 0f
    }
}
