package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavRequestEmailOtp57(private val path: AppViewModel) :
Function1<String, Unit> {
    /**
     * Forwards the string unchanged to path.requestEmailOtp, with no format check here.
     */
    override fun invoke(p1: String) {
        path.requestEmailOtp(p1)
    }
}
