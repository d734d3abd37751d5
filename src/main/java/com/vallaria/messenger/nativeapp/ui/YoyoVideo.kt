package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.FileMeta

/**
 * A chat video: [file] is resolved like any chat media (cached, plain or decrypted for the chat
 * with [peerUserId] or in room [roomId]) and played in [ChatVideoPlayer]. Until it resolves, a
 * lock stands in its place.
 */
@Composable
fun YoyoVideo(
    file: FileMeta,
    mime: String?,
    peerUserId: Int = 0,
    roomId: Int? = null,
    autoPlay: Boolean = false,
    onFullscreen: (() -> Unit)? = null,
    showFullscreenButton: Boolean = true,
    muted: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth().height(240.dp),
) {
    val url = rememberResolvedMediaUrl(file, peerUserId, roomId)
    if (url == null) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("\uD83D\uDD12", color = Color.White, fontSize = 28.sp)
        }
        return
    }
    ChatVideoPlayer(
        url = url,
        modifier = modifier,
        mimeType = mime,
        onFullscreen = if (showFullscreenButton) onFullscreen else null,
        autoPlay = autoPlay,
        muted = muted,
    )
}
