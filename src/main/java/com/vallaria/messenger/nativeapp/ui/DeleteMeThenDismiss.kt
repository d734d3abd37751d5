/*
 * Runs the delete-for-me callback first and then dismisses, as one no-argument function.
 */
package com.vallaria.messenger.nativeapp.ui

class DeleteMeThenDismiss(
    private val onDeleteMe: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDeleteMe()
        onDismiss()
    }
}
