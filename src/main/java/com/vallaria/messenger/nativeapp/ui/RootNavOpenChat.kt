package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Passes the ContactBuddy unchanged to vm.openChat and keeps no state of its own.
 */
internal class RootNavOpenChat(private val vm: AppViewModel) :
Function1<ContactBuddy, Unit> {
    override fun invoke(buddy: ContactBuddy) {
        vm.openChat(buddy)
    }
}
