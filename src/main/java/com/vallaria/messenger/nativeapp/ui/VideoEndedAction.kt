/*
 * Sets the shared videoEnded state to true when called; nothing here resets it to false.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class VideoEndedAction(
    private val videoEnded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        videoEnded.value = true
    }

}
