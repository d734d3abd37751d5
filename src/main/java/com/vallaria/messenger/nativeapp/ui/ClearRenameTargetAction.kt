/*
 * Closes the rename flow by nulling the rename target, after which RenameDeviceAction returns
 * without renaming.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.LinkedDevice

private class ClearRenameTargetAction(
    private val renameTarget: MutableState<LinkedDevice?>,
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = null
    }
}
