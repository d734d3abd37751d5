/*
 * Chat wallpaper choice: the default, a custom one, or a preset selected by id.
 */
package com.vallaria.messenger.nativeapp.data

/** Kind of chat wallpaper. */
sealed class ChatWallpaperKind {
    data object Default : ChatWallpaperKind()
    data object Custom : ChatWallpaperKind()
    data class Preset(val id: String) : ChatWallpaperKind()
}
