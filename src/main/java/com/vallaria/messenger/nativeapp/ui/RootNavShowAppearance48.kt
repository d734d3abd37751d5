package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Only raises the flag, and no banner is cleared before showing appearance.
 */
internal class RootNavShowAppearance48(private val showAppearance: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        this@RootNavShowAppearance48.showAppearance.value = true
    }
}
