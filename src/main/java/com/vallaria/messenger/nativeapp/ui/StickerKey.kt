/*
 * Maps a grid index to the key computed from the sticker at that position.
 */
package com.vallaria.messenger.nativeapp.ui

private class StickerKey(
    private val key: (StickerUi) -> Any,
    private val items: List<StickerUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
