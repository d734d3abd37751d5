/*
 * Records one pen stroke from touch-down to release, turning each pointer position into fractions
 * of the display rect and publishing the stroke after every point.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitPenStroke(
    display: Rect,
    penColor: Color,
    penWidth: Float,
    onLiveStroke: (DrawStroke?) -> Unit,
    onStrokeFinished: (DrawStroke) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Maps a position into the range 0 to 1 inside the display, clamping points outside it; for
    // example left 100, width 400 and x 300 give 0.5. Width and height are floored at 1 to avoid
    // dividing by zero.
    fun normOf(pos: Offset): Offset =
        Offset(
            ((pos.x - display.left) / display.width.coerceAtLeast(1f)).coerceIn(0f, 1f),
            ((pos.y - display.top) / display.height.coerceAtLeast(1f)).coerceIn(0f, 1f),
        )
    var stroke =
        DrawStroke(
            colorArgb = penColor.toArgb(),
            width = penWidth,
            points = listOf(normOf(down.position)),
        )
    onLiveStroke(stroke)
    drag(
        down.id,
        { change ->
            val norm = normOf(change.position)
            // Consuming each move keeps other handlers from acting on it.
            change.consume()
            // Each move builds a new stroke with a longer point list, so every callback gets a
            // fresh object.
            stroke = stroke.copy(points = stroke.points + norm)
            onLiveStroke(stroke)
        },
    )
    // Runs however the drag ends, so a tap with no movement still finishes a one-point stroke.
    onStrokeFinished(stroke)
}
