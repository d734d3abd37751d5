/*
 * Draws the "Remove music" text in the palette's secondary text color.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

/**
 * The RowScope receiver limits calls to a Row's content.
 */
@Composable
internal fun RowScope.RemoveMusicLabel(palette: YoyoPalette) {
    Text("Remove music", color = palette.textSecondary)
}
