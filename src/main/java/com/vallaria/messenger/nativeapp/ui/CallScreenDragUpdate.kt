/*
 * Per-event drag handler that adds the pointer movement to the stored offsets and clamps each axis
 * to its own bounds.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class CallScreenDragUpdate(
    private val minX: Float,
    private val maxX: Float,
    private val minY: Float,
    private val maxY: Float,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        amount: Offset,
    ) {
        // Consuming the change marks this movement as handled, so other pointer handlers see it as
        // used.
        change.consume()
        // Example: offsetX 90, amount.x 20 and range 0..100 give 100, not 110; coerceIn throws if
        // minX is greater than maxX.
        offsetX.floatValue =
            (offsetX.floatValue + amount.x).coerceIn(minX, maxX)
        offsetY.floatValue =
            (offsetY.floatValue + amount.y).coerceIn(minY, maxY)
    }
}
