/*
 * Wraps the view model as a one-contact callback, so screens can take a plain function and forward
 * each contact to unblockContact.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class UnblockContactAction(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.ContactBuddy) -> Unit {
    override fun invoke(contact: com.vallaria.messenger.nativeapp.data.ContactBuddy) {
        viewModel.unblockContact(contact)
    }
}
