/*
 * Returns a sticker's id, widened to Any.
 */
package com.vallaria.messenger.nativeapp.ui

private object StickerIdSelector : Function1<StickerUi, Any> {
    override fun invoke(sticker: StickerUi) = sticker.id
}
