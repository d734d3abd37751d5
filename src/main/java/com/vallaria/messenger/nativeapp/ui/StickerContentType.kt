/*
 * Resolves a grid index to a content type by applying contentType to the sticker at that index.
 */
package com.vallaria.messenger.nativeapp.ui

private class StickerContentType(
    private val contentType: (StickerUi) -> Any,
    private val items: List<StickerUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
