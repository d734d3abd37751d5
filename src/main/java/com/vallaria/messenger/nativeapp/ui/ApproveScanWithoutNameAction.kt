/*
 * Approves the pending QR link with its sid and code, always passing null as the device name.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class ApproveScanWithoutNameAction(
    private val onApproveScan: (String, String, String?) -> Unit,
    private val pendingQr: MutableState<PendingQrLink?>,
) : () -> Unit {
    override fun invoke() {
        val pending = pendingQr.value ?: return
        // Cleared before calling back, so a repeat invoke returns early at the check above.
        pendingQr.value = null
        onApproveScan(pending.sid, pending.code, null)
    }
}
