/*
 * Sets up dragging for the call preview: each drag step moves offsetX and offsetY within the given
 * bounds, and the end of the drag snaps the preview to the nearer bound on each axis.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectCallPreviewDrag(
    minX: Float,
    maxX: Float,
    minY: Float,
    maxY: Float,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // Both handlers get the same bounds and state objects, so the snap starts from the position
    // the last drag step left.
    detectDragGestures(
        onDragEnd = CallScreenSnapToEdge(minX, maxX, minY, maxY, offsetX, offsetY),
        onDrag = CallScreenDragUpdate(minX, maxX, minY, maxY, offsetX, offsetY),
    )
}
