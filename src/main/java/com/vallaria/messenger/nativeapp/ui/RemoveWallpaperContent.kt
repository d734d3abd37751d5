/*
 * Returns row content for a remove-wallpaper button. It shows an undo icon and a bilingual label,
 * both tinted with the palette's danger color and separated by a 6 dp gap.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal fun RemoveWallpaperContent(
    palette: YoyoPalette,
): @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.Undo, contentDescription = null, tint = palette.danger)
    Spacer(modifier = Modifier.size(6.dp))
    Text("Remove wallpaper / إزالة الخلفية", color = palette.danger)
}
