/*
 * A no-argument action that passes the batch forward picker flag and false to
 * setShowBatchForwardPicker.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class HideForwardPickerAction(
    private val showBatchForwardPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowBatchForwardPicker(showBatchForwardPicker, false)
    }
}
