/*
 * Updates the text draft from input and keeps only the first 80 characters, so longer input is cut
 * short rather than rejected.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class TextDraftChangeHandler(
    private val textDraft: MutableState<String>,
) : (String) -> Unit {
override fun invoke(text: String) {
                                textDraft.value = text.take(80)
                            }
}
