/*
 * Click handler that passes only its sticker's url to the pick callback.
 */
package com.vallaria.messenger.nativeapp.ui

internal class StickerUrlPick(
    private val onPickSticker: (String) -> Unit,
    private val sticker: StickerUi,
) : () -> Unit {
    override fun invoke() {
        onPickSticker(sticker.url)
    }
}
