/*
 * Fills the dropdown with one item for each REPORT_REASONS pair; each item shows its label and,
 * when clicked, stores its key and closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun ReasonMenuContent(
    reasonKey: MutableState<String>,
    expanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
    for ((key, label) in REPORT_REASONS) {
        // Keyed by the reason key, so each item keeps its own handler across recompositions.
        val onClick = remember(key) { selectReason(key, reasonKey, expanded) }
        DropdownMenuItem(
            text = { ReasonItemLabel(label) },
            onClick = onClick,
        )
    }
}
