/*
 * Callback for a local string and an optional remote string that does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

internal object MessageBubbleNoOpStringPair : (String, String?) -> Unit {
    override fun invoke(local: String, remote: String?) = Unit
}
