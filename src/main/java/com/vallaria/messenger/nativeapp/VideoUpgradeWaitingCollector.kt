/*
 * Collects call ids and marks a video upgrade as waiting when the id matches the active call;
 * other ids are ignored.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class VideoUpgradeWaitingCollector(
    private val model: AppViewModel,
) : FlowCollector<String> {

    override suspend fun emit(callId: String) {
        val currentCall = model._activeCall.value ?: return
        if (currentCall.callId == callId) {
            model._videoUpgradeWaiting.value = true
        }
    }
}
