/*
 * Supplies a zero-argument callback that does nothing when it is called.
 */
package com.vallaria.messenger.nativeapp.ui

internal object VideoMessageContentZeroArgAction : () -> Unit {
    override fun invoke() {
        Unit
    }
}
