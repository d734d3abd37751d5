package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavVerifyEmailOtp58(private val path: AppViewModel) :
Function1<String, Unit> {
    /**
     * Forwards the string unchanged to path.verifyEmailOtp, with no format check here.
     */
    override fun invoke(p1: String) {
        path.verifyEmailOtp(p1)
    }
}
