/*
 * Click handler that resets the scope's wallpaper to the default in the store, then sets a removal
 * banner.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore

internal class RemoveWallpaper(
    private val store: ChatWallpaperStore,
    private val scope: ChatWallpaperScope,
    private val banner: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // This is the same store call as RestoreDefaultWallpaper; only the banner text differs.
        store.setDefault(scope)
        banner.value = "Wallpaper removed"
    }
}
