package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavVerifyEmailOtp(private val vm: AppViewModel) :
Function1<String, Unit> {
    /**
     * Forwards the string unchanged to vm.verifyEmailOtp, with no format check here.
     */
    override fun invoke(code: String) {
        vm.verifyEmailOtp(code)
    }
}
