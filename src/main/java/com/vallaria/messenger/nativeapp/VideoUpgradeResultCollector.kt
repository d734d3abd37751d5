/*
 * Collects (callId, responderId) upgrade results; for the matching non-video call it clears the
 * incoming request and the waiting flag, then applies the upgrade.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.CallKind
import kotlinx.coroutines.flow.FlowCollector

internal class VideoUpgradeResultCollector(
    private val model: AppViewModel,
) : FlowCollector<Pair<String, Int>> {

    override suspend fun emit(result: Pair<String, Int>) {
        val (callId, responderId) = result
        val currentCall = model._activeCall.value ?: return
        if (currentCall.callId != callId) return
        if (currentCall.kind == CallKind.VIDEO) return
        model._videoUpgradeIncoming.value = null
        model._videoUpgradeWaiting.value = false
        val localId = model._user.value?.id
        // Passes true only when the responder is the signed-in user; a null user id gives false.
        model.applyVideoUpgrade(localId != null && responderId == localId)
    }
}
