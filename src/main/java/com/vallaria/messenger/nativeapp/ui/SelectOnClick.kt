/*
 * Toggles a message in the selection set and leaves selection mode once nothing is selected;
 * SelectOnClick calls this for its timeline entry.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

/** The room's form of toggleSelect: the same toggle for a room message. */
internal fun toggleSelect(
    selectedIds: MutableState<Set<Int>>,
    selectionMode: MutableState<Boolean>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    showBatchForwardPicker: MutableState<Boolean>,
    msg: RoomMessage,
) {
    val next = selectedIds.value.toMutableSet()
    // add fails on an id that is already present, and the id is then removed: toggling 7 in {3, 7}
    // gives {3}.
    if (!next.add(msg.id)) next.remove(msg.id)
    selectedIds.value = next
    // Deselecting the last message calls exitSelection with the mode and both batch-dialog flags.
    if (next.isEmpty()) {
        exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
    }
}

internal class SelectOnClick(
    private val item: ChatTimelineItem<RoomMessage>,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Throws for a DayHeader item.
        toggleSelect(
            selectedIds,
            selectionMode,
            showBatchDeleteConfirm,
            showBatchForwardPicker,
            (item as ChatTimelineItem.Entry).data,
        )
    }
}
