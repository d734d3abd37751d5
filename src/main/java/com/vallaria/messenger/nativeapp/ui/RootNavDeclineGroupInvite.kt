/*
 * Wraps AppViewModel.declineGroupInvite as a no-argument function object for use wherever a () ->
 * Unit callback is expected.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

private class RootNavDeclineGroupInvite(
    private val vm: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.declineGroupInvite()
    }
}
