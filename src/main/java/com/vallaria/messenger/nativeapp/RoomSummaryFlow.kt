/*
 * Exposes cached room rows as a flow of room summaries, converting every emitted list.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.db.RoomCacheEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Room cache entities → room summaries. */
class RoomSummaryFlow(
    private val source: Flow<List<RoomCacheEntity>>,
) : Flow<List<RoomSummary>> {
    override suspend fun collect(collector: FlowCollector<List<RoomSummary>>) {
        // The source is collected once per collect call, through a fresh mapper for that
        // collector.
        source.collect(RoomSummaryMapper(collector))
    }
}
