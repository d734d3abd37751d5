package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Each call triggers vm.loadBlockedContacts anew, with no caching or debouncing here.
 */
internal class RootNavLoadBlockedContacts(private val vm: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        vm.loadBlockedContacts()
    }
}
