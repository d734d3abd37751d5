/*
 * Builds the category menu's items from FEEDBACK_CATEGORIES; clicking an item writes its key into
 * categoryKey and closes the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One menu item per feedback category. */
internal class DropdownCategoryItems(
    private val categoryKey: MutableState<String>,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Each entry splits into a key and a label, and list order becomes menu order.
        FEEDBACK_CATEGORIES.forEach { (key, label) ->
            val onClick = remember(key) { SelectCategory(key, categoryKey, expanded) }
            // The click handler is remembered per key, so recompositions reuse it.
            DropdownMenuItem(
                text = { CategoryLabelText(label)() },
                onClick = onClick,
            )
        }
    }
}
