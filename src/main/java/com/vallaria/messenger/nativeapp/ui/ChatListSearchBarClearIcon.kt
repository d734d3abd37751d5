/*
 * Draws the Close icon, tinted with the palette's secondary text colour. Its content description,
 * Clear search, is what accessibility services announce.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal class ChatListSearchBarClearIcon(
    private val yc: YoyoPalette,
) {
    @Composable
    operator fun invoke() {
        // The icon has no click handling of its own, so the clear behaviour must be attached
        // elsewhere.
        Icon(
            Icons.Default.Close,
            contentDescription = "Clear search",
            tint = yc.textSecondary,
        )
    }
}
