/*
 * Binds one contact to onForwardTo, so that forwarding to that contact needs no arguments.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ChatScreenForwardToAction(
    private val onForwardTo: (ContactBuddy) -> Unit,
    private val contact: ContactBuddy,
) : () -> Unit {
    override fun invoke() {
        onForwardTo(contact)
    }
}
