/*
 * Send-button label that shows progress text while busy.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** "Sending…" / "Send" button label. */
internal class BusyButtonLabel(
    private val busy: Boolean,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The busy flag is read at construction, so a changed flag needs a new instance.
        Text(if (busy) "Sending…" else "Send")
    }
}
