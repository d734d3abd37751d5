package com.vallaria.messenger.nativeapp.ui

private class StickerUrlPickSecond(
    private val onPickSticker: (String) -> Unit,
    private val sticker: StickerUi,
) : () -> Unit {
    /**
     * Same effect as StickerUrlPick: the sticker's url goes to the callback.
     */
    override fun invoke() = onPickSticker(sticker.url)
}
