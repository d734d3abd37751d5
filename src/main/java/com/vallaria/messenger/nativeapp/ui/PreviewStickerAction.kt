package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PreviewStickerAction(
    private val previewSticker: MutableState<StickerPreviewModel?>,
) : (StickerPreviewModel) -> Unit {
    /**
     * Each call overwrites whatever preview model was stored before.
     */
    override fun invoke(it: StickerPreviewModel) {
        writePreviewSticker(previewSticker, it)
    }
}
