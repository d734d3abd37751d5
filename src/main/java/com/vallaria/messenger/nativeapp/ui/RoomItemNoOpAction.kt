/*
 * Single shared zero-argument callback whose invocation does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

internal object RoomItemNoOpAction : () -> Unit {
    override fun invoke() {}
}
