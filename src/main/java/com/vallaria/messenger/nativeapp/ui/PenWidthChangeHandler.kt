/*
 * Stores the chosen pen width in shared float state exactly as given, with no clamping.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState

internal class PenWidthChangeHandler(
    private val penWidth: MutableFloatState,
) : (Float) -> Unit {
override fun invoke(width: Float) {
                    penWidth.floatValue = width
                }
}
