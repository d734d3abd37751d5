package com.vallaria.messenger.nativeapp.ui

/**
 * Clears the menu message state.
 */
internal class ClearMenuMsgAction<M>(
    private val menuMsg: androidx.compose.runtime.MutableState<M?>
) : () -> Unit {
    override fun invoke() {
        // Null is the cleared state that every menu action here ends in.
        menuMsg.value = null
    }
}
