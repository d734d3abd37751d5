/*
 * Clears the view model's profile banner, then sets the flag that shows privacy, as the devices
 * action does.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavShowPrivacy(private val vm: AppViewModel,
    private val showPrivacy: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        vm.clearProfileBanner()
        showPrivacy.value = true
    }
}
