/*
 * Body-text edit callback that writes into shared Compose state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Body change, capped at 5000 characters. */
internal class BodyChange(
    private val body: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // An edit longer than 5000 characters is dropped whole rather than cut short, so exactly
        // 5000 characters still passes.
        if (it.length <= 5000) body.value = it
    }
}
