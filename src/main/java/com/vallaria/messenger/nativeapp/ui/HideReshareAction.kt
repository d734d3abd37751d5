package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Hides the reshare sheet by setting [showReshare] to false.
 *
 * @param showReshare Mutable flag controlling the reshare sheet visibility.
 */
internal class HideReshareAction(
    private val showReshare: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The privacy choice and selected IDs are left unchanged.
        showReshare.value = false
    }
}
