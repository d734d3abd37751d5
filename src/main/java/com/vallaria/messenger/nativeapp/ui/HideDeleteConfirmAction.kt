/*
 * A no-argument action that passes the batch delete confirmation flag and false to
 * setShowBatchDeleteConfirm.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class HideDeleteConfirmAction(
    private val showBatchDeleteConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowBatchDeleteConfirm(showBatchDeleteConfirm, false)
    }
}
