/*
 * Draws the top of the stories list as one lazy-list item: a large title, a one-line subtitle, and
 * a "Live now" row with a Refresh button. Colours come from the palette it is given, and the only
 * behaviour is passing refresh taps to onRefresh. The itemScope argument lets the class stand in
 * for the content lambda of a lazy-list item.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

internal class StoriesHeaderItem(
    private val palette: YoyoPalette,
    private val onRefresh: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Text(
            "Stories",
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = palette.textPrimary,
        )
        // Its vertical padding sets the gap between the subtitle and the "Live now" row.
        Text(
            "Share moments with contacts — photos, videos, and text.",
            modifier = Modifier
                .padding(top = 4.dp, bottom = 8.dp),
            fontSize = 14.sp,
            color = palette.textSecondary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) makes the label take all width the button leaves free, which pushes
            // Refresh to the right edge whatever the screen width.
            Text(
                "Live now",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                color = palette.textPrimary,
            )
            // Passes onRefresh directly, so each tap makes exactly one call, with no debounce or
            // loading state here.
            TextButton(
                onClick = onRefresh,
                content = { Text("Refresh") },
            )
        }
        // Leaves a small gap below the row, before the next list item.
        Spacer(Modifier.height(4.dp))
    }
}
