package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Passes the ids selected at the moment of invocation to addParticipants.
 */
private class RootNavAddCallParticipants(
    private val vm: AppViewModel,
    private val selected: SnapshotStateList<Int>,
) : () -> Unit {
    override fun invoke() {
        // toList copies the list, so later selection changes do not reach the view model.
        vm.addParticipants(selected.toList())
    }
}
