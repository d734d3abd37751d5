/*
 * Report submit callback that reads the reason and details state when clicked.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Submit action — trims the details before handing off. */
internal class SubmitReportAction(
    private val onSubmit: (reasonKey: String, details: String) -> Unit,
    private val reasonKey: MutableState<String>,
    private val details: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Only the details are trimmed, so whitespace-only details arrive empty.
        onSubmit(reasonKey.value, details.value.trim())
    }
}
