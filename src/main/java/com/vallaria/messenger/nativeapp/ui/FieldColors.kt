/*
 * Builds the shared outlined text-field colour set: fixed purple for the focused border and
 * cursor, and theme palette colours for the unfocused border, text and labels, so fields restyle
 * with the active palette.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/** Outlined-field colours of the forms: purple focus and cursor, palette text and labels. */
@Composable
internal fun fieldColors(): TextFieldColors {
    // Read from the composition local, so this must run inside a composable that sits under the
    // theme which provides LocalYoyoColors.
    val yc = LocalYoyoColors.current
    return OutlinedTextFieldDefaults.colors(
        focusedBorderColor = YoyoPurpleSoft,
        unfocusedBorderColor = yc.strokeStrong,
        focusedTextColor = yc.textPrimary,
        unfocusedTextColor = yc.textPrimary,
        focusedLabelColor = yc.textSecondary,
        unfocusedLabelColor = yc.textSecondary,
        cursorColor = YoyoPurpleSoft,
    )
}
