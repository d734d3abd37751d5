package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Forwards the Boolean unchanged to vm.setAppLockEnabled and keeps no local state.
 */
internal class RootNavSetAppLockEnabled(private val vm: AppViewModel) :
Function1<Boolean, Unit> {
    override fun invoke(enabled: Boolean) {
        vm.setAppLockEnabled(enabled)
    }
}
