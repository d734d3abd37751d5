/*
 * Binds one contact to a forward callback, so invoking it forwards to that contact.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

private class ForwardToContactAction(
    private val onForwardTo: (ContactBuddy) -> Unit,
    private val c: ContactBuddy,
) : () -> Unit {
    override fun invoke() {
        onForwardTo(c)
    }
}
