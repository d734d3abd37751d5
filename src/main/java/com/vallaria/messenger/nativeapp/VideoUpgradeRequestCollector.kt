/*
 * Collects video upgrade requests and, only during a non-video call with the requesting peer,
 * stores the request and plays an alert sound.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.socket.SocketService
import kotlinx.coroutines.flow.FlowCollector

internal class VideoUpgradeRequestCollector(
    private val model: AppViewModel,
) : FlowCollector<SocketService.VideoUpgradeRequest> {

    override suspend fun emit(request: SocketService.VideoUpgradeRequest) {
        val call = model._activeCall.value ?: return
        if (call.kind == CallKind.VIDEO) return
        // Requests from anyone other than the call's peer are dropped.
        if (call.peerId != request.fromUserId) return
        model._videoUpgradeIncoming.value = request
        model.playVideoUpgradeAlertSound()
    }
}
