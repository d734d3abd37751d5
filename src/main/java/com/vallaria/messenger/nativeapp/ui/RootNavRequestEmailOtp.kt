package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavRequestEmailOtp(private val vm: AppViewModel) :
Function1<String, Unit> {
    /**
     * Forwards the string unchanged to vm.requestEmailOtp, with no format check here.
     */
    override fun invoke(email: String) {
        vm.requestEmailOtp(email)
    }
}
