package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavSetAppLockTimeoutMinutes62(private val path: AppViewModel) :
Function1<Int, Unit> {
    /**
     * The Int is forwarded as given, so zero or negative values are not checked here.
     */
    override fun invoke(p1: Int) {
        path.setAppLockTimeoutMinutes(p1)
    }
}
