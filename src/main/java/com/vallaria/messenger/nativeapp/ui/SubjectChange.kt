/*
 * Subject edit callback that writes into shared state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Subject change, capped at 200 characters. */
internal class SubjectChange(
    private val subject: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Edits over 200 characters are ignored whole, so exactly 200 characters still passes.
        if (it.length <= 200) subject.value = it
    }
}
