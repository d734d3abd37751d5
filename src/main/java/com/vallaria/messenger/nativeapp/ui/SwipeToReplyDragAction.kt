/*
 * Adds each horizontal drag delta to the Compose float state it is given, so anything reading that
 * state sees the new offset.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputChange

/** Drag handler — keeps the swipe offset within 0..[maxPx]. */
internal class SwipeToReplyDragAction(
    private val maxPx: Float,
    private val offsetX: MutableFloatState,
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, dragAmount: Float) {
        // With maxPx 100, an offset of 90 plus a drag of 20 gives 100, and a drag of -120 gives 0.
        offsetX.floatValue = (offsetX.floatValue + dragAmount).coerceIn(0f, maxPx)
    }
}
