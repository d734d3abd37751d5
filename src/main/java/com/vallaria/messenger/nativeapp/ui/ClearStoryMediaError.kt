/*
 * Clears the story media error by setting its state to null when invoked.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ClearStoryMediaError(private val storyMediaError: MutableState<String?>) : () -> Unit {
    override fun invoke() {
        storyMediaError.value = null
    }
}
