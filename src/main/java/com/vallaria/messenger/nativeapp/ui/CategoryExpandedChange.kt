package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Dropdown open/close state reported by the dropdown box. */
internal class CategoryExpandedChange(
    private val expanded: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // The dropdown box decides open or closed; this only stores it.
        expanded.value = it
    }
}
