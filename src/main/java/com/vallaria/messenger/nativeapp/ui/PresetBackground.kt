/*
 * Returns a composable that fills all the space its parent offers with the preset's brush, giving
 * a full-size preview background.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset

internal fun PresetBackground(
    preset: ChatWallpaperPreset,
): @Composable () -> Unit = {
    Box(Modifier.fillMaxSize().background(preset.brush()))
}
