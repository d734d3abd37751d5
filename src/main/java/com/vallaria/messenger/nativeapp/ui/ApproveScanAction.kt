/*
 * Approves the pending QR link with its sid, its code and the trimmed name draft, clearing the
 * pending link before the callback runs.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class ApproveScanAction(
    private val onApproveScan: (String, String, String?) -> Unit,
    private val pendingQr: MutableState<PendingQrLink?>,
    private val nameDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val pending = pendingQr.value ?: return
        // A whitespace-only draft such as "  " becomes null rather than an empty name.
        val deviceName = nameDraft.value.trim().ifBlank { null }
        pendingQr.value = null
        onApproveScan(pending.sid, pending.code, deviceName)
    }
}
