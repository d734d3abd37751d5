package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/** Video upgrade failed: clears the pending upgrade state and shows the error. */
internal class VideoUpgradeErrorCollector(
    private val viewModel: AppViewModel
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Clears both the outgoing wait flag and any incoming upgrade request before surfacing the
        // message.
        viewModel._videoUpgradeWaiting.value = false
        viewModel._videoUpgradeIncoming.value = null
        viewModel._errorMessage.value = value
    }
}
