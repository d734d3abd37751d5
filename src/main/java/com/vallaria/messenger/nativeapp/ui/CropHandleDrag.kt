/*
 * Decides which part of the crop frame a touch grabs, records that in shared state, then feeds the
 * drag to cropDragListener until the pointer lifts.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitCropHandleDrag(
    cropFrame: Rect,
    handleHitPx: Float,
    crop: NormRect,
    activeHandle: MutableState<CropHandle?>,
    cropDragStart: MutableState<NormRect>,
    display: Rect,
    onCropNorm: (NormRect) -> Unit,
    aspect: CropAspect,
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // A corner or edge hit wins, and a touch inside the frame but off every handle moves the whole
    // frame.
    val h = CropHandles.hitTest(down.position, cropFrame, handleHitPx)
        ?: if (cropFrame.contains(down.position)) CropHandle.Move else null
    // A touch outside the frame and its handles does nothing for this gesture.
    if (h == null) return
    activeHandle.value = h
    // Stored before the drag starts, so the listener, which is given this state, sees the crop as
    // it was at touch-down.
    cropDragStart.value = crop
    drag(down.id, cropDragListener(down, display, onCropNorm, h, aspect, cropDragStart))
    // Cleared after drag returns, whether the pointer lifted or the gesture was cancelled.
    activeHandle.value = null
}
