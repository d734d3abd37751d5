/*
 * Dismiss handler for the share-contact picker that only sets its shown state to false.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ShareContactPickerDismiss(
    private val showShareContactPicker: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
            showShareContactPicker.value = false
    }
}
