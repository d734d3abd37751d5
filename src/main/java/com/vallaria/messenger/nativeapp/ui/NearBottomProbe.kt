package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

import kotlin.Triple

/** Снимок прокрутки: идёт ли прокрутка, близко ли список к низу, подавлена ли запись этого признака. */
internal class NearBottomProbe(
    private val listState: LazyListState,
    private val nearBottomThresholdPx: Int,
    private val suppressNearBottomWrite: MutableState<Boolean>,
) : () -> Triple<Boolean, Boolean, Boolean> {
    /**
     * Returns the flags in the order ScrollStateCollector destructures them: scrolling, near
     * bottom, suppressed.
     */
    override fun invoke(): Triple<Boolean, Boolean, Boolean> = Triple(
        listState.isScrollInProgress,
        listState.isNearBottom(nearBottomThresholdPx),
        readSuppressNearBottomWrite(suppressNearBottomWrite),
    )
}
