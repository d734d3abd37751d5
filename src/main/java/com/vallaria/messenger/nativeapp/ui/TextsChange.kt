package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class TextsChange(
    private val texts: MutableState<List<TextAnno>>,
) : (List<TextAnno>) -> Unit {
    /**
     * Replaces the whole list; nothing is merged with the earlier texts.
     */
    override fun invoke(it: List<TextAnno>) {
        texts.value = it
    }
}
