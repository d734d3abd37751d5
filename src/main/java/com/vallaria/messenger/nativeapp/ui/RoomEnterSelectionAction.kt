/*
 * A no-argument action that calls enterSelection with the selection mode, the selected ids, the
 * menu message state and the message, all captured at construction.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.RoomMessage

internal class RoomEnterSelectionAction(
    private val msg: RoomMessage,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val menuMsg: MutableState<RoomMessage?>,
) : () -> Unit {
    override fun invoke() {
        enterSelection(selectionMode, selectedIds, menuMsg, msg)
    }
}
