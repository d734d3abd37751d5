package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavShowDevices47(private val path: AppViewModel,
    private val showDevices: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // The profile banner is cleared first, so opening devices also dismisses any pending
        // banner.
        this@RootNavShowDevices47.path.clearProfileBanner()
        this@RootNavShowDevices47.showDevices.value = true
    }
}
