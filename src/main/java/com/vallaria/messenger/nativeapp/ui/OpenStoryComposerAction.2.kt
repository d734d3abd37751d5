package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Opens the story composer by raising its flag.
 */
internal class OpenStoryComposerAction(
    private val showStoryComposer: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // Only ever sets true; nothing here clears it.
        showStoryComposer.value = true
    }
}
