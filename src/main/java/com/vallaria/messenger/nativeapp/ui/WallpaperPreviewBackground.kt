/*
 * Returns a composable that fills its parent's space with the palette's chat brush;
 * DefaultWallpaperItem uses it as the default card's preview.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal fun WallpaperPreviewBackground(
    palette: YoyoPalette,
): @Composable () -> Unit = {
    Box(Modifier.fillMaxSize().background(palette.chatBrush))
}
