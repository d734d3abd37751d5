/*
 * Send-message callback that ignores both the contact and the text, doing nothing.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal object ContactsScreenNoOpSendMessage : (ContactBuddy, String) -> Unit {
    override fun invoke(buddy: ContactBuddy, text: String) = Unit
}
