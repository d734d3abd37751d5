/*
 * Flips one message id in the selected-id set, and calls exitSelection when no ids remain
 * selected.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal fun toggleSelect(
    selectedIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    showBatchForwardPicker: MutableState<Boolean>,
    msg: ChatMessage,
) {
    val next = selectedIds.value.toMutableSet()
    // add returns false when the id is already present, and that case removes it instead, so
    // selecting 7 twice leaves 7 unselected.
    if (!next.add(msg.id)) next.remove(msg.id)
    selectedIds.value = next
    if (next.isEmpty()) {
        exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
    }
}
