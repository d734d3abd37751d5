package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Passes the ContactBuddy unchanged to path.openChat and keeps no state of its own.
 */
internal class RootNavOpenChat5(private val path: AppViewModel) :
Function1<ContactBuddy, Unit> {
    override fun invoke(p1: ContactBuddy) {
        path.openChat(p1)
    }
}
