/*
 * Runs the delete-for-everyone callback and then the dismiss callback, always in that order.
 */
package com.vallaria.messenger.nativeapp.ui

class DeleteEveryoneThenDismiss(
    private val onDeleteEveryone: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onDeleteEveryone()
        onDismiss()
    }
}
