/*
 * Passes each entered display name to the view model unchanged, with no trimming or validation.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RootNavUpdateDisplayName(private val vm: AppViewModel) :
Function1<String, Unit> {
    override fun invoke(name: String) {
        vm.updateDisplayName(name)
    }
}
