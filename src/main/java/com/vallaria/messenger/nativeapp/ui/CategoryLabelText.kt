package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Menu item text: the category label. */
internal class CategoryLabelText(
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        // Shows the label, while SelectCategory stores the key.
        Text(label)
    }
}
