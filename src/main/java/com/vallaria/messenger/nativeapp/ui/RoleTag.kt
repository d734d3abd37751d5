/*
 * Draws a short text label as a rounded, tinted pill; it holds no state and takes only the text.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/** A member's role ("Owner", "Admin") as a small pill at the end of a member row. */
@Composable
fun RoleTag(text: String) {
    // Background is applied before padding, so the 25% tint fills the padded area behind the text,
    // and the text uses the same colour at full strength.
    Text(
        text,
        modifier = Modifier
            .background(YoyoPurpleSoft.copy(alpha = 0.25f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = YoyoPurpleSoft,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
