/*
 * Tap handler that toggles whether the call controls are shown and stamps interactionToken with
 * the current time, doing nothing at all when showChrome is false.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class CallScreenChromeTap(
    private val showChrome: Boolean,
    private val connected: Boolean,
    private val controlsVisible: MutableState<Boolean>,
    private val interactionToken: MutableLongState,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        if (showChrome.not()) return
        // While not connected this is always true, so a tap can show the controls but never hide
        // them.
        controlsVisible.value = controlsVisible.value.not() || connected.not()
        interactionToken.longValue = System.currentTimeMillis()
    }
}
