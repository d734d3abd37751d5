/*
 * Turns enterSelection into a no-argument callback bound to one message. It hands that message to
 * enterSelection along with the selection-mode, selected-ID and menu states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ChatScreenEnterSelectionAction(
    private val msg: ChatMessage,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val menuMsg: MutableState<ChatMessage?>,
) : () -> Unit {
    override fun invoke() {
        enterSelection(selectionMode, selectedIds, menuMsg, msg)
    }
}
