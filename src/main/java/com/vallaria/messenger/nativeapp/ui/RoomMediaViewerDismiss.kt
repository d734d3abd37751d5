package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

// Closes the media viewer by clearing its state.
internal class RoomMediaViewerDismiss(
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
) : () -> Unit {
    override fun invoke() {
        // Null marks the viewer as closed and drops its previous state.
        mediaViewer.value = null
    }
}
