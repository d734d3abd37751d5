/*
 * Function object that copies each new name string into the shared name state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class NameChangeHandler(
    private val nameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
