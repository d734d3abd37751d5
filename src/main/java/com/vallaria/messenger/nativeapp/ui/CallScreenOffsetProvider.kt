/*
 * Supplies the preview's integer pixel offset from the two float states, rounding each axis to the
 * nearest whole number.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset

import kotlin.math.roundToInt

private class CallScreenOffsetProvider(
    private val offsetX: MutableFloatState,
    private val offsetY: MutableFloatState,
) : (Density) -> IntOffset {
    /**
     * Density is not used; for example, offsets 12.6 and 3.2 give IntOffset(13, 3).
     */
    override fun invoke(density: Density): IntOffset =
        IntOffset(offsetX.floatValue.roundToInt(), offsetY.floatValue.roundToInt())
}
