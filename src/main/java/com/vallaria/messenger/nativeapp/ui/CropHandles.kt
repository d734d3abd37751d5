package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Find which crop handle (if any) a screen point is over. */
internal object CropHandles {
    /**
     * Never returns Move; null means no resize handle is within hitPx.
     */
    fun hitTest(pos: Offset, frame: Rect, hitPx: Float): CropHandle? {
        // Only resize handles are tested; the first one within hitPx wins.
        for (handle in CropHandle.resizeHandles) {
            // Distance is inclusive. On a small frame, earlier handles in the list shadow later
            // ones.
            if ((pos - handle.point(frame)).getDistance() <= hitPx) return handle
        }
        return null
    }
}
