package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Passes the ContactBuddy unchanged to vm.unblockContact, with no checks here.
 */
internal class RootNavUnblockContact(private val vm: AppViewModel) :
Function1<ContactBuddy, Unit> {
    override fun invoke(contact: ContactBuddy) {
        vm.unblockContact(contact)
    }
}
