package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/**
 * Video request declined by peer.
 * Stops the "Waiting for video" UI state and shows an error message.
 */
internal class VideoUpgradeDeclinedCollector(
    private val viewModel: AppViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Clears only the outgoing wait flag; any pending incoming upgrade request is left as it
        // is.
        viewModel._videoUpgradeWaiting.value = false
        viewModel._errorMessage.value = "Video request declined / \u062a\u0645 \u0631\u0641\u0636 \u0627\u0644\u0641\u064a\u062f\u064a\u0648"
    }
}
