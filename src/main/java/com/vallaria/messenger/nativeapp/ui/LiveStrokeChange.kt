/*
 * Callback that writes the in-progress stroke into shared state, or clears it when given null.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class LiveStrokeChange(
    private val liveStroke: MutableState<DrawStroke?>,
) : (DrawStroke?) -> Unit {
    override fun invoke(stroke: DrawStroke?) {
        liveStroke.value = stroke
    }
}
