/*
 * Draws the vertical overflow-menu icon as composable content, tinted with the palette's primary
 * text colour.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal class RoomChatMoreVertIcon(
    private val yc: YoyoPalette,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // contentDescription is null, so the icon itself gives accessibility services no label.
    Icon(Icons.Default.MoreVert, contentDescription = null, tint = yc.textPrimary)
  }
}
