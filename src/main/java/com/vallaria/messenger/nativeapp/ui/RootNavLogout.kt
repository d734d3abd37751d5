package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Parameterless callback that calls vm.logout on every invocation, repeats included.
 */
internal class RootNavLogout(private val vm: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        vm.logout()
    }
}
