/*
 * Click handler that saves one wallpaper preset for a given scope in the store, then posts a
 * confirmation through the shared banner state.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore

internal class ApplyPreset(
    private val store: ChatWallpaperStore,
    private val preset: ChatWallpaperPreset,
    private val scope: ChatWallpaperScope,
    private val banner: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        // Only the preset id is stored. If setPreset throws, the banner is left unchanged.
        store.setPreset(preset.id, scope)
        banner.value = "Wallpaper updated"
    }
}
