/*
 * Returns row content for the gallery button. It shows a white image icon, an 8 dp gap and a
 * semibold white label that changes with the shared saving flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal fun SavingButtonContent(
    saving: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Default.Image,
        contentDescription = null,
        tint = Color.White,
    )
    Spacer(Modifier.size(8.dp))
    Text(
        text =
            if (saving.value) {
                "Saving…"
            } else {
                "Choose from gallery / من المعرض"
            },
        color = Color.White,
        fontWeight = FontWeight.SemiBold,
    )
}
