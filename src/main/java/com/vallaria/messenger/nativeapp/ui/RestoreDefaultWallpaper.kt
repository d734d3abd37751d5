/*
 * Click handler that resets the wallpaper for its scope to the default in the store, then sets a
 * banner saying the default was restored.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore

internal class RestoreDefaultWallpaper(
    private val store: ChatWallpaperStore,
    private val scope: ChatWallpaperScope,
    private val banner: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        store.setDefault(scope)
        banner.value = "Restored default background"
    }
}
