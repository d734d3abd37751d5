/*
 * Picks the submit label from the busy flag and shows the sending text while busy.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReportUserDialogSubmitLabel(busy: Boolean) = Text(if (busy) "Sending…" else "Submit report")
