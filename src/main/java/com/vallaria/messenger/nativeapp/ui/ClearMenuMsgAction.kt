/*
 * Closes the context menu from UI callbacks: enterSelection selects a message and turns selection
 * mode on before closing the menu, and ClearMenuMsgAction closes it as a no-argument function.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

// Writes the context-menu message state; null closes the menu.
internal fun MutableState<RoomMessage?>.setMenuMsg(value: RoomMessage?) { this.value = value }

internal fun enterSelection(selectionMode: MutableState<Boolean>, selectedIds: MutableState<Set<Int>>, menuMsg: MutableState<RoomMessage?>, msg: RoomMessage) {
    // Set addition ignores duplicates, so an id that is already selected stays in the set once.
    selectedIds.value = selectedIds.value + msg.id
    selectionMode.value = true
    menuMsg.setMenuMsg(null)
}

/**
 * Clears the menu message state.
 */
internal class ClearMenuMsgAction<M>(
    private val menuMsg: androidx.compose.runtime.MutableState<M?>
) : () -> Unit {
    override fun invoke() {
        menuMsg.value = null
    }
}
