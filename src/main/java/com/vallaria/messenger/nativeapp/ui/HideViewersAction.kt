package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Closes the viewers overlay by setting [showViewers] to false.
 *
 * @param showViewers Mutable flag controlling the viewers overlay visibility.
 */
internal class HideViewersAction(
    private val showViewers: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only the overlay is hidden. The loaded viewer list stays until the next request replaces
        // it.
        showViewers.value = false
    }
}
