/*
 * Draws the fixed "Remove music" text inside a row scope, coloured with the secondary text colour
 * of the palette the class holds.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal class StoryMusicRemoveLabel(private val yc: YoyoPalette) {
    @Composable
    fun RowScope.Label() {
        Text("Remove music", color = yc.textSecondary)
    }

}
