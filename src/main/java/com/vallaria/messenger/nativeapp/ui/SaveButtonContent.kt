/*
 * Draws the save button's content from a shared saving flag, showing a small white spinner while a
 * save runs and a download icon otherwise. It reads the flag during composition, so it redraws
 * whenever the flag changes.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun SaveButtonContent(saving: MutableState<Boolean>) {
    // This reads the state's value rather than a copied Boolean, so a change made by the save
    // coroutine reaches this composable.
    if (saving.value) {
        CircularProgressIndicator(
            Modifier.size(22.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Default.Download, contentDescription = "Save", tint = Color.White)
    }
}
