/*
 * Writes the picked MediaFilter into the shared filter state, replacing any earlier choice.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class FilterSelectAction(
    private val filter: MutableState<MediaFilter>,
) : (MediaFilter) -> Unit {
override fun invoke(it: MediaFilter) {
                            filter.value = it
                        }
}
