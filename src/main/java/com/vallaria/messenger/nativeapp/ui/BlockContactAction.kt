/*
 * Wraps the view model as a one-contact callback, so screens can take a plain function and forward
 * each contact to blockContact.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class BlockContactAction(
    private val viewModel: AppViewModel,
) : (com.vallaria.messenger.nativeapp.data.ContactBuddy) -> Unit {
    /**
     * The contact reaches the view model unchanged.
     */
    override fun invoke(contact: com.vallaria.messenger.nativeapp.data.ContactBuddy) {
        viewModel.blockContact(contact)
    }
}
