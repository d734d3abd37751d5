/*
 * Sticker preview callback that ignores the sticker it receives.
 */
package com.vallaria.messenger.nativeapp.ui

internal object MessageBubbleNoOpStickerPreview : (StickerPreviewModel) -> Unit {
    override fun invoke(sticker: StickerPreviewModel) = Unit
}
