/*
 * Supplies the content of a row-scoped button: a small progress spinner while busy, otherwise the
 * text "Create".
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CreateRoomButtonContent(
    private val busy: Boolean
) {
    @Composable
    operator fun RowScope.invoke() {
        // The busy flag is fixed at construction, so showing a different state needs a new
        // instance.
        if (busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp
            )
        } else {
            Text("Create")
        }
    }
}
