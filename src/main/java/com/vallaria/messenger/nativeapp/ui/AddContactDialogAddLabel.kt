/*
 * Shows a 16 dp spinner with a 2 dp stroke while busy, otherwise the text Add. The scope argument
 * is not read.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AddContactDialogAddLabel(
    private val busy: Boolean,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // busy is fixed when the object is built, so a change in busy state needs a new instance.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        } else {
            Text("Add")
        }
    }
}
