/*
 * Callback that sets the showArchived flag to true; it never sets it back to false.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ShowArchivedAction(
    private val showArchived: MutableState<Boolean?>
) : () -> Unit {
    override fun invoke() {
        showArchived.value = true
    }
}
