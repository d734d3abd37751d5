package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.db.RoomCacheEntity
import com.vallaria.messenger.nativeapp.data.db.toSummary
import kotlinx.coroutines.flow.FlowCollector

/** Maps cached room rows to the UI summary list; empty input yields an empty list emission. */
class RoomSummaryMapper(
    private val collector: FlowCollector<List<RoomSummary>>,
) : FlowCollector<List<RoomCacheEntity>> {
    override suspend fun emit(value: List<RoomCacheEntity>) {
        // Summaries keep the order of the cached rows; empty input emits an empty list.
        collector.emit(value.map { it.toSummary() })
    }
}
