package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavChangePassword(private val vm: AppViewModel) :
Function2<String, String, Unit> {
    /**
     * current and new reach changePassword in this order, so swapping them here swaps them there.
     */
    override fun invoke(current: String, new: String) {
        vm.changePassword(current, new)
    }
}
