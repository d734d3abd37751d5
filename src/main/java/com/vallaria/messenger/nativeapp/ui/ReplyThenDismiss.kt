/*
 * Calls onReply and then onDismiss, so an exception from onReply skips the dismiss.
 */
package com.vallaria.messenger.nativeapp.ui

class ReplyThenDismiss(
    private val onReply: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onReply()
        onDismiss()
    }
}
