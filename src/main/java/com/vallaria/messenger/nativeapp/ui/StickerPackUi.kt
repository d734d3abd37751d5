package com.vallaria.messenger.nativeapp.ui

/**
 * One pack of the sticker panel, as GET /api/stickers lists it: its stickers keep the server's
 * order.
 */
data class StickerPackUi(
    val id: String,
    val title: String,
    val stickers: List<StickerUi>,
)
