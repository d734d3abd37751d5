package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.parseMediaMeta

/**
 * A square thumbnail of an image message. The body is read as the image's metadata (or a bare
 * URL); a tap hands the resolved URL to [onImageClick]. A body with no image draws nothing.
 */
@Composable
fun MessageImage(body: String, onImageClick: (String) -> Unit) {
    val url = remember(body) { parseMediaMeta(body, defaultMime = "image/jpeg")?.absoluteUrl() } ?: return
    YoyoAsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable { onImageClick(url) },
    )
}
