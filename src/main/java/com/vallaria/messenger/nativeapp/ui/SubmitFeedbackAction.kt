/*
 * Submit callback that reads the feedback form's state at click time and passes it on.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Clicking "submit" on the feedback sheet. */
internal class SubmitFeedbackAction(
    private val onSubmit: (category: String, subject: String, body: String) -> Unit,
    private val categoryKey: MutableState<String>,
    private val subject: MutableState<String>,
    private val body: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Subject and body are trimmed, so whitespace-only text arrives empty, while the category
        // key passes unchanged.
        onSubmit(
            categoryKey.value,
            subject.value.trim(),
            body.value.trim(),
        )
    }
}
