/*
 * Wraps the view model as a one-contact callback, so screens can take a plain function and forward
 * each contact to unfriendContact.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class UnfriendContactAction(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.ContactBuddy) -> Unit {
    override fun invoke(contact: com.vallaria.messenger.nativeapp.data.ContactBuddy) {
        viewModel.unfriendContact(contact)
    }
}
