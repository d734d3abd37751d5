/*
 * Double-tap handler for the small call preview that calls onCameraFlip only when smallShowsLocal
 * is true and otherwise does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.geometry.Offset

internal class CallScreenCameraFlipTap(
    private val smallShowsLocal: Boolean,
    private val onCameraFlip: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (smallShowsLocal) {
            onCameraFlip()
        }
    }
}
