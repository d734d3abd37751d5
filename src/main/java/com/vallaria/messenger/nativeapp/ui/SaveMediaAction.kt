/*
 * A menu callback that passes its bound message to onSaveMedia, then sets menuMsg to null to close
 * the menu.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class SaveMediaAction(
    private val onSaveMedia: (ChatMessage) -> Unit,
    private val msg: ChatMessage,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        onSaveMedia(msg)
        menuMsg.value = null
    }
}
