package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavChangePassword56(private val path: AppViewModel) :
Function2<String, String, Unit> {
    /**
     * p1 and p2 reach changePassword in this order, so swapping them here swaps them there.
     */
    override fun invoke(p1: String, p2: String) {
        path.changePassword(p1, p2)
    }
}
