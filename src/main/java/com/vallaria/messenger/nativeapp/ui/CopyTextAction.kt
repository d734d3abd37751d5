/*
 * Copies a room message's body to the clipboard as an annotated string, then sets the shared menu
 * message state to null through setMenuMsg.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class CopyTextAction(
    private val clipboard: ClipboardManager,
    private val msg: RoomMessage,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        clipboard.setText(AnnotatedString(msg.body))
        menuMsg.setMenuMsg(null)
    }
}
