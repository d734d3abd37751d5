/*
 * Exposes clearing the view model's profile banner as a no-argument callback that forwards each
 * call.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavClearProfileBanner(private val vm: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        vm.clearProfileBanner()
    }
}
