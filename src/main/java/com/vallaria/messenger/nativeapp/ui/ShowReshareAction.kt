package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Click action of the reshare button in the story viewer.
 * Opens the reshare sheet by flipping [showReshare] to true.
 *
 * @param showReshare Mutable flag controlling reshare sheet visibility.
 */
internal class ShowReshareAction(
    private val showReshare: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // This only opens the sheet. Setting true while the sheet is already open changes nothing.
        showReshare.value = true
    }
}
