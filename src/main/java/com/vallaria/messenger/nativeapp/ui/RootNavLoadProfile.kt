package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Each call triggers vm.loadProfile anew, with no caching or debouncing here.
 */
internal class RootNavLoadProfile(private val vm: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        vm.loadProfile()
    }
}
