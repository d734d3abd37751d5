/*
 * Tap handler that ignores the tap position and just calls onSingleTap.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.geometry.Offset

internal class CallScreenSingleTap(
    private val onSingleTap: () -> Unit,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        onSingleTap()
    }
}
