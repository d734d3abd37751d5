/*
 * Shows a reason item's label as plain text.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ReasonItemLabel(label: String) = Text(label)
