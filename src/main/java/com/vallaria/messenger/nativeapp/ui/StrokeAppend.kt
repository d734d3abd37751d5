/*
 * Callback that commits a finished stroke to the stroke list and then clears the in-progress
 * stroke.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class StrokeAppend(
    private val strokes: MutableState<List<DrawStroke>>,
    private val liveStroke: MutableState<DrawStroke?>,
) : (DrawStroke) -> Unit {
    override fun invoke(stroke: DrawStroke) {
        // List plus returns a new list, so the state value is replaced rather than mutated.
        strokes.value = strokes.value + stroke
        // Runs after the append, so the stroke is never held only as the live one.
        liveStroke.value = null
    }
}
