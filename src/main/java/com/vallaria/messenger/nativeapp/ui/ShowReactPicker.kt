package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Shows react picker for the given msg and clears menu.
 */
internal class ShowReactPicker(
    private val msg: ChatMessage,
    private val reactMsg: androidx.compose.runtime.MutableState<ChatMessage?>,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // reactMsg is set before menuMsg is cleared, handing msg from menu to picker.
        reactMsg.value = msg
        menuMsg.value = null
    }
}
