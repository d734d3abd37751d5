/*
 * Builds the grid item for the default wallpaper. Its card previews the palette's chat brush and
 * shows as selected when the current kind is Default. A click restores the default for the scope
 * and posts a banner.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal fun DefaultWallpaperItem(
    current: ChatWallpaperKind,
    palette: YoyoPalette,
    store: ChatWallpaperStore,
    scope: ChatWallpaperScope,
    banner: MutableState<String?>,
): @Composable LazyGridItemScope.() -> Unit = {
    WallpaperCard("Default / الافتراضي", current is ChatWallpaperKind.Default, WallpaperPreviewBackground(palette), RestoreDefaultWallpaper(store, scope, banner))
}
