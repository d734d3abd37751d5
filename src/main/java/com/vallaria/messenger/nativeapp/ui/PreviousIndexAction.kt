/*
 * Asks for the index before safeIndex, clamped at zero so index 0 stays 0.
 */
package com.vallaria.messenger.nativeapp.ui

internal class PreviousIndexAction(
    private val onIndexChange: (Int) -> Unit,
    private val safeIndex: Int,
) : () -> Unit {
    override fun invoke() {
        onIndexChange((safeIndex - 1).coerceAtLeast(0))
    }

}
