/*
 * Binds one message to toggleSelect as a no-argument callback. Unlike ToggleOrOpenMenuAction, it
 * never opens the message menu, and outside selection mode the id is still added to the selected
 * set.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class ToggleSelectOnlyAction(
    private val msg: ChatMessage,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() = toggleSelect(
        selectedIds,
        selectionMode,
        showBatchDeleteConfirm,
        showBatchForwardPicker,
        msg,
    )
}
