package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.RoomMessage

// Writes the context-menu message state; null closes the menu.
internal fun MutableState<RoomMessage?>.setMenuMsg(value: RoomMessage?) { this.value = value }

/** The chat's form of the same writer; null closes the menu. */
internal fun setMenuMsg(menuMsg: MutableState<ChatMessage?>, value: ChatMessage?) { menuMsg.value = value }

internal fun enterSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<Int>>, menuMsg: MutableState<RoomMessage?>, msg: RoomMessage) {
    // Set plus adds the id; a duplicate id leaves the selection unchanged.
    selectedIds.value = selectedIds.value + msg.id
    selectionMode.value = true
    // The context menu closes once selection mode is on.
    menuMsg.setMenuMsg(null)
}

/** The chat's form: the same steps for a one-to-one message. */
internal fun enterSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<Int>>, menuMsg: MutableState<ChatMessage?>, msg: ChatMessage) {
    selectedIds.value = selectedIds.value + msg.id
    selectionMode.value = true
    setMenuMsg(menuMsg, null)
}

/**
 * Clears the menu message state.
 */
private class ClearMenuMsgAction(
    private val menuMsg: androidx.compose.runtime.MutableState<ChatMessage?>
) : () -> Unit {
    override fun invoke() {
        // Null is the cleared state that every menu action here ends in.
        menuMsg.value = null
    }
}
