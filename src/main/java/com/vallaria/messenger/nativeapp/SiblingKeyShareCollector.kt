package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** A peer's keys changed: when it is our own user (or no specific user), share
 *  history and room keys with sibling devices now and again shortly after,
 *  then refresh the open chat/room history if it needs it. */
internal class SiblingKeyShareCollector(
    private val model: AppViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // Drop the cached peer state so the next encrypt re-fetches it.
        model.e2ee.invalidatePeer(value)
        // Only our own user (or a non-positive id) triggers sharing with siblings.
        if (value != (model._user.value?.id ?: model.e2ee.myUserId) && value > 0) return
        // Delays run back to back, so the three passes land at about 0.8 s, 4.3 s and 14.3 s after
        // the event.
        val shareDelays = longArrayOf(800, 3500, 10_000)
        for (delayMs in shareDelays) {
            delay(delayMs)
            // Each step is wrapped so a failed share never stops the later passes or the history
            // refresh.
            runCatching { model.e2ee.shareHistoryWithSiblingDevices() }
            // Rebuilt on every pass so a room opened or left during the delays is picked up; with
            // no open room both the map and the list are empty.
            val pairRoomMap = model.activeRoomId?.let { rid ->
                mapOf(rid to model._roomMembers.value.map { it.id })
            } ?: emptyMap()
            val pairRoomIds = model.activeRoomId?.let { listOf(it) } ?: emptyList()
            runCatching { model.e2ee.shareRoomKeysWithSiblingDevices(pairRoomIds, pairRoomMap) }
            model.activeChatId?.let {
                if (model.openChatNeedsE2eeHistoryRefresh()) {
                    runCatching { model.socket.emitGetHistory(it) }
                }
            }
            model.activeRoomId?.let {
                if (model.openRoomNeedsE2eeHistoryRefresh()) {
                    runCatching { model.socket.emitGetRoomHistory(it) }
                }
            }
        }
    }
}
