/*
 * Opens the appearance view by setting the shared flag to true; it never resets the flag.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RootNavShowAppearance(private val showAppearance: MutableState<Boolean>) :
Function0<Unit> {
    override fun invoke() {
        showAppearance.value = true
    }
}
