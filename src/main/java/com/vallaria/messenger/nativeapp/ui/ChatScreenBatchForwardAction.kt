/*
 * Forwards all of the selected forwardable messages to one contact as a single no-argument
 * callback. It then hides the batch forward picker and calls exitSelection with the selection,
 * selected-ID and dialog states.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenBatchForwardAction(
    private val onForwardMany: (List<ChatMessage>, ContactBuddy) -> Unit,
    private val selectedForwardable: List<ChatMessage>,
    private val contact: ContactBuddy,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onForwardMany(selectedForwardable, contact)
        setShowBatchForwardPicker(showBatchForwardPicker, false)
        // This runs only after onForwardMany returns, so the selection is still intact while the
        // forward call reads it. If onForwardMany throws, neither reset happens.
        exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
    }
}
