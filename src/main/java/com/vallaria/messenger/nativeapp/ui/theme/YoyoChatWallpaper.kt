package com.vallaria.messenger.nativeapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.paint
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.rememberAsyncImagePainter
import com.vallaria.messenger.nativeapp.data.ChatWallpaperKind
import com.vallaria.messenger.nativeapp.data.ChatWallpaperPreset
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ChatWallpaperStore
import java.io.File

/**
 * Chat wallpaper as a background modifier: the wallpaper stored for [scope], or the chat gradient
 * of the dark or light palette when there is no scope or it uses the default. As in
 * ChatWallpaperBackground, an unknown preset or a missing custom file falls back to the gradient,
 * and a custom image is dimmed so the content over it stays readable.
 */
@Composable
fun Modifier.yoyoChatWallpaper(isDark: Boolean, scope: ChatWallpaperScope?): Modifier {
    val palette = if (isDark) YoyoPalette.dark else YoyoPalette.light
    val context = LocalContext.current
    val store = remember { ChatWallpaperStore.get(context) }
    // Read so that a change in the store re-reads the choice below.
    val revision = store.revision
    val kind = remember(revision, scope) { scope?.let { store.kind(it) } ?: ChatWallpaperKind.Default }
    val customPath = remember(revision, scope) { scope?.let { store.customFilePath(it) } }
    return when {
        kind is ChatWallpaperKind.Preset ->
            this.background(ChatWallpaperPreset.preset(kind.id)?.brush() ?: palette.chatBrush)
        customPath != null ->
            this.paint(rememberAsyncImagePainter(File(customPath)), sizeToIntrinsics = false, contentScale = ContentScale.Crop)
                .background(Color.Black.copy(alpha = 0.18f))
        else -> this.background(palette.chatBrush)
    }
}
