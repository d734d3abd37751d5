package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavUpdateDisplayName54(private val path: AppViewModel) :
Function1<String, Unit> {
    /**
     * The string is forwarded as given, even if empty, with no trimming or checks.
     */
    override fun invoke(p1: String) {
        path.updateDisplayName(p1)
    }
}
