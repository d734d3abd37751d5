/*
 * Drag-end handler that moves the preview to whichever bound is nearer on each axis, judged
 * against the midpoint of that axis range.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState

internal class CallScreenSnapToEdge(
    private val minX: Float,
    private val maxX: Float,
    private val minY: Float,
    private val maxY: Float,
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        val midX = (minX + maxX) / 2f
        val midY = (minY + maxY) / 2f
        // Example: for range 0..100 the midpoint is 50, so 40 snaps to 0, while 50 or more snaps
        // to 100.
        offsetX.floatValue = if (offsetX.floatValue < midX) minX else maxX
        offsetY.floatValue = if (offsetY.floatValue < midY) minY else maxY
    }
}
