/*
 * Places the call preview: the first call puts it at maxX and minY and sets placed, while later
 * calls only clamp the current offset into the given bounds.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.placeCallPreview(
    maxX: Float,
    minY: Float,
    minX: Float,
    maxY: Float,
    placed: MutableState<Boolean>,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    if (placed.value.not()) {
        offsetX.floatValue = maxX
        offsetY.floatValue = minY
        placed.value = true
    } else {
        offsetX.floatValue = offsetX.floatValue.coerceIn(minX, maxX)
        offsetY.floatValue = offsetY.floatValue.coerceIn(minY, maxY)
    }
}
