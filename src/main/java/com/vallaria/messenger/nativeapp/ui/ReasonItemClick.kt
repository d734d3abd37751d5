/*
 * Builds an item's click handler that stores the chosen key, then closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal fun selectReason(
    key: String,
    reasonKey: MutableState<String>,
    expanded: MutableState<Boolean>,
): () -> Unit = { reasonKey.value = key; expanded.value = false }
