/*
 * Renders one grid cell for a wallpaper preset: it looks up the preset by index, builds a card
 * from it, and marks the card selected when the current wallpaper is that same preset.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore

private class ChatWallpaperGridItem(
    private val items: List<ChatWallpaperPreset>,
    private val current: ChatWallpaperKind,
    private val store: ChatWallpaperStore,
    private val scope: ChatWallpaperScope,
    private val banner: MutableState<String?>,
) {

    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val preset = items[index]
        // Selection needs both the Preset kind and a matching id, so any other wallpaper kind
        // leaves every card unselected.
        WallpaperCard(
            title = preset.label,
            selected = current is ChatWallpaperKind.Preset && current.id == preset.id,
            preview = PresetBackground(preset),
            onClick = ApplyPreset(store, preset, scope, banner),
        )
    }
}
