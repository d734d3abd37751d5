/*
 * Calls onForward and then onDismiss, and is usable wherever a no-argument function is expected.
 */
package com.vallaria.messenger.nativeapp.ui

class ForwardThenDismiss(
    private val onForward: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onForward()
        onDismiss()
    }
}
