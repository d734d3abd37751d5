package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Forwards the Boolean unchanged to path.setAutoSaveMedia and keeps no local state.
 */
internal class RootNavSetAutoSaveMedia43(private val path: AppViewModel) :
Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) {
        path.setAutoSaveMedia(p1)
    }
}
