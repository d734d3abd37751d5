package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavShowPrivacy46(private val path: AppViewModel,
    private val showPrivacy: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        // The profile banner is cleared first, so opening privacy also dismisses any pending
        // banner.
        this@RootNavShowPrivacy46.path.clearProfileBanner()
        this@RootNavShowPrivacy46.showPrivacy.value = true
    }
}
