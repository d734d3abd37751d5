/*
 * Sets up taps on the call preview: a double tap goes to CallScreenCameraFlipTap, which flips the
 * camera only when smallShowsLocal is true, and a single tap calls onSingleTap.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun PointerInputScope.detectCallPreviewTaps(
    smallShowsLocal: Boolean,
    onCameraFlip: () -> Unit,
    onSingleTap: () -> Unit,
) {
    detectTapGestures(
        onDoubleTap = CallScreenCameraFlipTap(smallShowsLocal, onCameraFlip),
        onTap = CallScreenSingleTap(onSingleTap),
    )
}
