package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class StickerDeleteRequestAlt(
    private val sticker: StickerUi,
    private val confirmDelete: MutableState<StickerUi?>,
) : () -> Unit {
    override fun invoke() {
        // Only stores the sticker. A later request replaces any earlier pending one.
        confirmDelete.value = sticker
    }
}
