package com.vallaria.messenger.nativeapp.ui

/**
 * Hides the attach menu and shows the share-contact picker.
 */
internal class HideAttachMenuShowContactPicker(
    private val showAttachMenu: androidx.compose.runtime.MutableState<Boolean>,
    private val pickerVisible: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The attach menu is closed first, and the picker opens in the same call.
        showAttachMenu.value = false
        pickerVisible.value = true
    }
}
