package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class OpenStoryComposerAction(
    private val showStoryComposer: MutableState<Boolean?>
) : () -> Unit {
    /**
     * Sets the flag to true; calling again while true changes nothing.
     */
    override fun invoke() {
        showStoryComposer.value = true
    }
}
