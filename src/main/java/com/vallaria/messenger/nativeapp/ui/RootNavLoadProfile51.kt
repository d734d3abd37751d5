package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Each call triggers path.loadProfile anew, with no caching or debouncing here.
 */
internal class RootNavLoadProfile51(private val path: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        path.loadProfile()
    }
}
