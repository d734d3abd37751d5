/*
 * Hides the batch forward picker only, leaving selection mode and the selected IDs as they are.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ChatScreenHideForwardPickerAction(
    private val showBatchForwardPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setShowBatchForwardPicker(showBatchForwardPicker, false)
    }
}
