package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavSaveNotificationSettings60(private val path: AppViewModel) :
Function3<Boolean, Boolean, String, Unit> {
    /**
     * Two Booleans and a String are passed through unchanged and in the same order.
     */
    override fun invoke(p1: Boolean, p2: Boolean, p3: String) {
        path.saveNotificationSettings(p1, p2, p3)
    }
}
