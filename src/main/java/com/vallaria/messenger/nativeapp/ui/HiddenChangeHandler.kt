/*
 * Function object that writes each new hidden flag into the shared hidden state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class HiddenChangeHandler(
    private val isHiddenState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isHiddenState.value = value
    }
}
