/*
 * A generic menu callback that passes its message to onSaveAsSticker, then clears the menu state.
 */
package com.vallaria.messenger.nativeapp.ui

internal class SaveAsStickerAction<M>(
    private val onSaveAsSticker: (M) -> Unit,
    private val msg: M,
    private val menuMsg: androidx.compose.runtime.MutableState<M?>
) : () -> Unit {
    override fun invoke() {
        onSaveAsSticker(msg)
        menuMsg.value = null
    }
}
