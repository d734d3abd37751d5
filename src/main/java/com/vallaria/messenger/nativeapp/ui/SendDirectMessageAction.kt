/*
 * A two-argument callback that forwards a contact and a text string to the view model's
 * sendDirectMessage.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class SendDirectMessageAction(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.ContactBuddy, String) -> Unit {
    override fun invoke(contact: com.vallaria.messenger.nativeapp.data.ContactBuddy, data: String) {
        // The string argument goes through as given.
        viewModel.sendDirectMessage(contact, data)
    }
}
