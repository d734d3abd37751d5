/*
 * Maps each preset to its id, returned as Any? to fit generic key lambdas.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset

internal object PresetIdSelector : Function1<ChatWallpaperPreset, Any?> {
    override fun invoke(preset: ChatWallpaperPreset): Any? = preset.id
}
