package com.vallaria.messenger.nativeapp.ui

/**
 * Shared no-op sticker callback; the preview model is never read.
 */
private data object RoomMessageBubble4 :
    (StickerPreviewModel) -> Unit by { _: StickerPreviewModel -> }
