/*
 * Handles crop-frame touches by handing every gesture in the pointer scope to awaitCropHandleDrag,
 * with the frame, the current crop, the shared handle and drag-start state, and the crop callback.
 * awaitEachGesture starts the block again after all pointers lift, so each touch sequence gets its
 * own grab decision.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope

/** Drags crop frame corners/edges, or moves the whole frame. */
internal suspend fun PointerInputScope.awaitCropGestures(
    cropFrame: Rect,
    handleHitPx: Float,
    crop: NormRect,
    activeHandle: MutableState<CropHandle?>,
    cropDragStart: MutableState<NormRect>,
    display: Rect,
    onCropNorm: (NormRect) -> Unit,
    aspect: CropAspect,
) {
    awaitEachGesture {
        awaitCropHandleDrag(
            cropFrame,
            handleHitPx,
            crop,
            activeHandle,
            cropDragStart,
            display,
            onCropNorm,
            aspect,
        )
    }
}
