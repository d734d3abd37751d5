/*
 * Singleton callback that takes a sticker preview model and ignores it.
 */
package com.vallaria.messenger.nativeapp.ui

internal data object RoomMessageBubbleNoOpStickerPreview :
    (StickerPreviewModel) -> Unit by { _: StickerPreviewModel -> }
