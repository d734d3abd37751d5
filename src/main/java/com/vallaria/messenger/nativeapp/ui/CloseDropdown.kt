/*
 * Dismiss callback that closes the category menu by clearing the shared flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Dismiss request: close the menu. */
internal class CloseDropdown(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
