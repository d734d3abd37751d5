/*
 * Function object that writes each new private flag into the shared private state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class PrivateChangeHandler(
    private val isPrivateState: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        isPrivateState.value = value
    }
}
