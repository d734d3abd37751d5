package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Clears the menu message state.
 */
private class ClearMenuMsgAction(
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // Null is the cleared state that every menu action here ends in.
        menuMsg.value = null
    }
}
