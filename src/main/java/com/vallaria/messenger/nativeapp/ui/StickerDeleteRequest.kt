/*
 * Puts its sticker into the shared confirmDelete state, so any reader of that state sees the
 * pending delete.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class StickerDeleteRequest(
    private val sticker: StickerUi,
    private val confirmDelete: MutableState<StickerUi?>,
) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = sticker
    }
}
