/*
 * A singleton sticker handler that does nothing with its argument.
 */
package com.vallaria.messenger.nativeapp.ui

internal object StickerUiEmptyAction : (StickerUi) -> Unit {
    override fun invoke(it: StickerUi) { }
}
