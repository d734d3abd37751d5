package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Parameterless callback that calls path.logout on every invocation, repeats included.
 */
internal class RootNavLogout45(private val path: AppViewModel) :
Function0<Unit> {
    override fun invoke() {
        path.logout()
    }
}
