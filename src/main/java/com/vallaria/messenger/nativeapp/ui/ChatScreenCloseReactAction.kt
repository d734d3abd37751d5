/*
 * Dismisses the reaction picker by setting reactMsg to null, packaged as a no-argument callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenCloseReactAction(
    private val reactMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        setReactMsg(reactMsg, null)
    }
}
