/*
 * Stores edited composer text, keeping at most the first 600 characters.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class StoryComposerTextLimit(
    private val text: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // A 700-character paste keeps its first 600; shorter text passes unchanged.
        text.value = it.take(600)
    }
}
