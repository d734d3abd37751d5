/*
 * Closes the text dialog without adding an annotation, and clears the draft so a later dialog does
 * not show the discarded text.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class CancelTextAction(
    private val textDraft: MutableState<String>,
    private val showTextDialog: MutableState<Boolean>,
) : () -> Unit {
override fun invoke() {
                        textDraft.value = ""
                        showTextDialog.value = false
                    }
}
