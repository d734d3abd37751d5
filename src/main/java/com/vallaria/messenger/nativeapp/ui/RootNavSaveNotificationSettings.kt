/*
 * Adapts saving notification settings to a three-argument callback, passing both flags and the
 * sound string straight to the view model.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavSaveNotificationSettings(private val vm: AppViewModel) :
Function3<Boolean, Boolean, String, Unit> {
    override fun invoke(notifyCalls: Boolean, notifyMessages: Boolean, sound: String) {
        vm.saveNotificationSettings(notifyCalls, notifyMessages, sound)
    }
}
