package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Chevron icon at the trailing edge of the category field. */
internal class TrailingIconContent(
    private val expanded: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Reading expanded.value here recomposes the chevron whenever the menu opens or closes.
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TrailingChevron(expanded: MutableState<Boolean>) {
    // Reads expanded.value, so the chevron flips whenever the menu opens or closes.
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
}
