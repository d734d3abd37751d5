/*
 * Renders one entry of a lazy room list as a RoomItem row. It records which inputs changed and
 * skips the item when nothing did and the composer allows it. Otherwise it reads the room at the
 * index, remembers an open and a join callback bound to that room, and calls RoomItem through the
 * composer. Every started group is ended in matching order.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.vallaria.messenger.nativeapp.data.RoomSummary

import kotlin.jvm.internal.Lambda

/**
 * Keeps the list and both handlers so each call can bind callbacks to the room at its index.
 */
class RoomItemContent(
    private val items: List<Any?>,
    private val onOpenRoom: (RoomSummary) -> Unit,
    private val onRequestJoin: (RoomSummary) -> Unit,
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Track which arguments changed so the item can be skipped when nothing did
        var dirty = changed
        // Zero in these bits means the caller left the scope's state unknown, so it is compared
        // here: 0x4 means changed, 0x2 means same.
        if (changed and 0x6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 0x4 else 0x2
        }
        if (changed and 0x30 == 0) {
            dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
        }
        // This needs the 0x2 and 0x10 "same" bits and 0x80 set, and bit 0x1 clear. Only then is
        // the earlier output reused.
        if (dirty and 0x93 == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }
        // The index must lie within items, and the entry must be a RoomSummary or the cast throws.
        val summary = items[index] as RoomSummary
        composer.startReplaceGroup(-962013524)

        // Remembered click callbacks, recreated only when the handler or the room changes
        composer.startReplaceGroup(1492990862)
        // The non-short-circuit or makes both changed checks run every time, so the composer's
        // slot reads stay in step.
        val openChanged = composer.changed(onOpenRoom) or composer.changed(summary)
        var openAction = composer.rememberedValue()
        // Composer.Empty marks a slot with nothing remembered yet, as on first composition.
        if (openChanged || openAction === Composer.Empty) {
            openAction = { onOpenRoom(summary) }
            composer.updateRememberedValue(openAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = openAction as () -> Unit
        composer.endReplaceGroup()

        composer.startReplaceGroup(1492993105)
        val joinChanged = composer.changed(onRequestJoin) or composer.changed(summary)
        var joinAction = composer.rememberedValue()
        if (joinChanged || joinAction === Composer.Empty) {
            joinAction = { onRequestJoin(summary) }
            composer.updateRememberedValue(joinAction)
        }
        @Suppress("UNCHECKED_CAST")
        val onJoinClick = joinAction as () -> Unit
        composer.endReplaceGroup()

        // A composable call can't be written with an explicit composer in source, so the row goes
        // through a composable lambda, whose compiled form takes (Composer, Int).
        val row: @Composable () -> Unit = { RoomItem(summary, onClick, onJoinClick) }
        @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
        (row as (Composer, Int) -> Unit)(composer, 0)
        // This closes the group opened before the callbacks.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
