/*
 * Clears the view model's profile banner, then sets the flag that shows devices; the privacy
 * action follows the same steps.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavShowDevices(private val vm: AppViewModel,
    private val showDevices: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        vm.clearProfileBanner()
        showDevices.value = true
    }
}
