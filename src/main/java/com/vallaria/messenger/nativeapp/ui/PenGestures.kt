/*
 * Handles pen input in the pointer scope, where each gesture becomes one stroke through
 * awaitPenStroke. That function reports the growing stroke to onLiveStroke and the completed one
 * to onStrokeFinished.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope

/** Strokes stored in normalized display space. */
internal suspend fun PointerInputScope.awaitPenGestures(
    display: Rect,
    penColor: Color,
    penWidth: Float,
    onLiveStroke: (DrawStroke?) -> Unit,
    onStrokeFinished: (DrawStroke) -> Unit,
) {
    awaitEachGesture {
        awaitPenStroke(display, penColor, penWidth, onLiveStroke, onStrokeFinished)
    }
}
