package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/** Clicking a menu item: pick the key and close the menu. */
internal class SelectCategory(
    private val key: String,
    private val categoryKey: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The key, not the label, is stored; then the menu closes.
        categoryKey.value = key
        expanded.value = false
    }
}
