/*
 * Function object that copies each new description string into the shared description state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class DescriptionChangeHandler(
    private val descriptionState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        descriptionState.value = it
    }
}
