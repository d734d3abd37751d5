package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the story composer by raising its flag; the flag may be a MutableState<Boolean> or a
 * MutableState<Boolean?>.
 */
internal class OpenStoryComposerAction(
    private val showStoryComposer: MutableState<in Boolean>
) : () -> Unit {
    /**
     * Sets the flag to true; calling again while true changes nothing. Only ever sets true; nothing
     * here clears it.
     */
    override fun invoke() {
        showStoryComposer.value = true
    }
}
