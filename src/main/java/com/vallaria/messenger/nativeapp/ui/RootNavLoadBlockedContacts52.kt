package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Each call triggers path.loadBlockedContacts anew, with no caching or debouncing here.
 */
internal class RootNavLoadBlockedContacts52(private val path: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        path.loadBlockedContacts()
    }
}
