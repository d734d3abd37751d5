/*
 * Copies a message's body to the clipboard as an AnnotatedString, then clears menuMsg so the
 * message menu state no longer holds that message.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenCopyMessageAction(
    private val clipboard: ClipboardManager,
    private val msg: ChatMessage,
    private val menuMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.body))
        // This clear follows the copy, so it is skipped if setText throws.
        setMenuMsg(menuMsg, null)
    }
}
