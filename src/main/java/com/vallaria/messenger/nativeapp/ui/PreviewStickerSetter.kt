/*
 * Stores the chosen sticker model in the shared preview state holder, replacing any earlier one.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class PreviewStickerSetter(
    private val previewSticker: MutableState<StickerPreviewModel?>,
) : (StickerPreviewModel) -> Unit {
    override fun invoke(model: StickerPreviewModel) {
        previewSticker.value = model
    }
}
