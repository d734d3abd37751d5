/*
 * Clears the view model's chat settings notice, then sets the flag that shows chat settings.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavShowChatSettings(private val vm: AppViewModel,
    private val showChatSettings: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        vm.clearChatSettingsNotice()
        showChatSettings.value = true
    }
}
