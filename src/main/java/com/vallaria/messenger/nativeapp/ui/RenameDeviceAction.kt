/*
 * Renames the rename-target device with the trimmed name draft, clearing the target and passing
 * its id and name to the callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.LinkedDevice

private class RenameDeviceAction(
    private val onRenameDevice: (Int, String) -> Unit,
    private val renameTarget: MutableState<LinkedDevice?>,
    private val nameDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val device = renameTarget.value ?: return
        val name = nameDraft.value.trim()
        // An empty or whitespace-only name leaves the target set, so nothing is renamed and the
        // rename stays open.
        if (name.isEmpty()) return
        renameTarget.value = null
        onRenameDevice(device.id, name)
    }
}
