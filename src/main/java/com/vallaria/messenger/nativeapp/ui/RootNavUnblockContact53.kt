package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Passes the ContactBuddy unchanged to path.unblockContact, with no checks here.
 */
internal class RootNavUnblockContact53(private val path: AppViewModel) :
Function1<ContactBuddy, Unit> {
    override fun invoke(p1: ContactBuddy) {
        path.unblockContact(p1)
    }
}
