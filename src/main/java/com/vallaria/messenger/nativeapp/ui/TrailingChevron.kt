/*
 * Chevron icon that mirrors the category menu's open state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TrailingChevron(expanded: MutableState<Boolean>) {
    // Reading expanded.value here makes the icon recompose when the menu opens or closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}
