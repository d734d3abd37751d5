/*
 * Sets the shared sort state to "recent" each time it is called.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class RecentSortAction(
    private val sort: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        sort.value = "recent"
    }

}
