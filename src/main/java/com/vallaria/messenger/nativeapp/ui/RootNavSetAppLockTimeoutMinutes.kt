/*
 * Forwards each selected app-lock timeout, in minutes, to the view model without range checks.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavSetAppLockTimeoutMinutes(private val vm: AppViewModel) :
Function1<Int, Unit> {
    override fun invoke(minutes: Int) {
        vm.setAppLockTimeoutMinutes(minutes)
    }
}
