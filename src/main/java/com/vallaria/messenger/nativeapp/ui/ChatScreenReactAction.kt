/*
 * Passes the message and the chosen reaction string to onReact, then sets reactMsg to null to
 * close the picker.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenReactAction(
    private val onReact: (ChatMessage, String) -> Unit,
    private val msg: ChatMessage,
    private val emo: String,
    private val reactMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        onReact(msg, emo)
        // Runs only after onReact returns, so the picker stays open if onReact throws.
        setReactMsg(reactMsg, null)
    }
}
