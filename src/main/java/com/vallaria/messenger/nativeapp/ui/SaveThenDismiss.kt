/*
 * Calls onSave and then onDismiss, as a single no-argument function value.
 */
package com.vallaria.messenger.nativeapp.ui

class SaveThenDismiss(
    private val onSave: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSave()
        onDismiss()
    }
}
