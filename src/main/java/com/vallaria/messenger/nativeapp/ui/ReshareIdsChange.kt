package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Selection-change callback of the reshare sheet.
 * Updates the set of selected friend IDs.
 *
 * @param reshareIds Mutable holder of selected friend IDs.
 */
internal class ReshareIdsChange(
    private val reshareIds: MutableState<Set<Int>>,
) : (Set<Int>) -> Unit {
    override fun invoke(it: Set<Int>) {
        // The whole set is replaced, not merged, so the caller passes the full selection.
        reshareIds.value = it
    }
}
