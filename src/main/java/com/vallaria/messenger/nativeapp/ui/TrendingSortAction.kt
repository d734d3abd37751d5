/*
 * Sets the shared sort state to "trending" whenever the callback runs.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class TrendingSortAction(
    private val sort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        sort.value = "trending"
    }

}
