/*
 * Function object that copies each new category string into the shared category state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class CategoryChangeHandler(
    private val categoryState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        categoryState.value = it
    }
}
