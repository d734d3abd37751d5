/*
 * Adapts AppViewModel.acceptGroupInvite into a no-argument function object that a UI callback can
 * hold.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

private class RootNavAcceptGroupInvite(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.acceptGroupInvite()
    }
}
