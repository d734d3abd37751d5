/*
 * On each call, toggles this entry's message when selection mode is on, and otherwise hands the
 * message to setMenuMsg for menuMsg.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class SelectOrMenuAction(
    private val item: ChatTimelineItem<RoomMessage>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        // The mode is read at call time, so one instance follows mode changes without being
        // rebuilt.
        if (readSelectionMode(selectionMode)) {
            toggleSelect(
                selectedIds,
                selectionMode,
                showBatchDeleteConfirm,
                showBatchForwardPicker,
                (item as ChatTimelineItem.Entry).data,
            )
        } else {
            // Throws for a DayHeader item.
            setMenuMsg(menuMsg, (item as ChatTimelineItem.Entry).data)
        }
    }
}
