package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import com.vallaria.messenger.nativeapp.data.MediaUrl

/**
 * Unified Yoyo Image component based on Coil, with consistent cache keys for all images.
 *
 * Images are downscaled to [thumbnailMaxPx] so small views do not decode full-resolution originals.
 * Set [thumbnailMaxPx] to null for full-frame viewers (story, image viewer, editing).
 */
@Composable
fun YoyoAsyncImage(
    model: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    thumbnailMaxPx: Int? = 720,
    onState: ((AsyncImagePainter.State) -> Unit)? = null,
) {
    val context = LocalContext.current
    // Rebuilt only when model or size change. A null or blank model gives a null request.
    val imageRequest = remember(model, thumbnailMaxPx) {
        if (model.isNullOrBlank()) {
            null
        } else {
            // file: URIs and absolute paths count as local; a leading "//" is protocol-relative,
            // not local.
            val isLocal = model.startsWith("file:", ignoreCase = true) ||
                (model.startsWith("/") && !model.startsWith("//"))
            val signed = MediaUrl.cacheKey(model) ?: model
            // Zero or negative is treated like null: full-size decode and no key suffix.
            val effectiveSize = thumbnailMaxPx?.takeIf { it > 0 }
            // Memory key is size-specific, e.g. "key@720", so thumbnail and full-size bitmaps
            // never collide. The disk key is shared.
            val keySuffix = effectiveSize?.let { "@$it" } ?: ""
            ImageRequest.Builder(context)
                .data(model)
                .memoryCacheKey(signed + keySuffix)
                .diskCacheKey(signed)
                .apply { if (effectiveSize != null) size(effectiveSize) }
                .crossfade(!isLocal)
                .build()
        }
    }

    AsyncImage(
        model = imageRequest,
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = contentScale,
        onState = onState,
    )
}
