/*
 * Wraps enterSelection as a no-argument callback bound to one message, so a menu entry can start
 * multi-select with that message already selected and the menu closed.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Enters selection mode with the given msg selected.
 */
internal class EnterSelectionAction(
    private val msg: ChatMessage,
    private val selectionMode: androidx.compose.runtime.MutableState<Boolean>,
    private val selectedIds: androidx.compose.runtime.MutableState<Set<Int>>,
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        enterSelection(selectionMode, selectedIds, menuMsg, msg)
    }
}
