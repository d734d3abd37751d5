/*
 * Text-change handler that stores input in the name draft, keeping only the first 80 characters.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class NameDraftInput(
    private val nameDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameDraft.value = it.take(80)
    }
}
