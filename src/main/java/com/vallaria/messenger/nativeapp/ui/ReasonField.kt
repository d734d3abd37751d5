/*
 * Renders a read-only outlined field showing the chosen reason's label, with a dropdown menu
 * anchored to it. The field and the menu share one expanded flag: the trailing chevron receives
 * it, dismissing clears it, and picking an item stores that reason's key and clears it.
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
 * menuAnchor ties the field to the enclosing ExposedDropdownMenuBox, and remember keeps a single
 * dismiss callback across recompositions.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun ReasonField(
    reasonLabel: String,
    expanded: MutableState<Boolean>,
    reasonKey: MutableState<String>,
): @Composable ExposedDropdownMenuBoxScope.() -> Unit = {
    val modifier = Modifier.menuAnchor().fillMaxWidth()
    val colors = fieldColors()
    OutlinedTextField(
        value = reasonLabel,
        onValueChange = NoOpTextChange,
        modifier = modifier,
        readOnly = true,
        label = { Text("Reason") },
        trailingIcon = { TrailingChevron(expanded) },
        colors = colors,
    )
    DropdownMenu(
        expanded = expanded.value,
        onDismissRequest = remember { CollapseMenu(expanded) },
        content = ReasonMenuContent(reasonKey, expanded),
    )
}
