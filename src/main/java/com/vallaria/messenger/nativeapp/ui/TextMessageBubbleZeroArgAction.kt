/*
 * Supplies a zero-argument callback that has no effect when it is invoked.
 */
package com.vallaria.messenger.nativeapp.ui

internal object TextMessageBubbleZeroArgAction : () -> Unit {
    override fun invoke() {
        Unit
    }
}
