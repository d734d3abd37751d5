package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class ToggleSelectFromMenuAction(
    private val item: ChatTimelineItem<RoomMessage>,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The item must be an Entry. The cast throws for a DayHeader.
     */
    override fun invoke() {
        toggleSelect(
            selectedIds,
            selectionMode,
            showBatchDeleteConfirm,
            showBatchForwardPicker,
            (item as ChatTimelineItem.Entry).data,
        )
    }
}
