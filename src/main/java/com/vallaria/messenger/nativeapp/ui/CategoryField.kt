/*
 * Read-only category picker: a text field acts as the dropdown's anchor, and a menu lists the
 * categories. Open state lives in the shared expanded flag. The chevron reads that flag, the
 * dismiss callback clears it, and picking an item sets categoryKey and clears the flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Category field and its dropdown menu.
 * `menuAnchor()` is an `ExposedDropdownMenuBoxScope` member, so this runs in that scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class CategoryField(
    private val categoryLabel: String,
    private val expanded: MutableState<Boolean>,
    private val categoryKey: MutableState<String>,
) {
    @Composable
    operator fun ExposedDropdownMenuBoxScope.invoke() {
        // menuAnchor lets the enclosing dropdown box place the menu against this field.
        val fieldModifier = Modifier.menuAnchor().fillMaxWidth()
        // The field shows the label passed in, and readOnly with the no-op handler stops typing,
        // so the text changes only with a new categoryLabel.
        OutlinedTextField(
            value = categoryLabel,
            onValueChange = CategoryValueChange,
            label = { Text("Category (optional)") },
            modifier = fieldModifier,
            readOnly = true,
            trailingIcon = { TrailingChevron(expanded) },
            colors = fieldColors(),
        )

        // remember keeps one CloseDropdown across recompositions, bound to the first expanded
        // state object it saw.
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = remember { CloseDropdown(expanded) },
        ) {
            with(DropdownCategoryItems(categoryKey, expanded)) { invoke() }
        }
    }
}
