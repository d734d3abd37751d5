/*
 * Draws one recent-emoji grid cell as tappable text, and a tap reports the emoji at the given
 * index to the pick callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class RecentEmojiContent(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The list is indexed directly, so the index must lie within items or the lookup throws.
        val s = items[index]
        Text(
            s,
            Modifier
                .padding(4.dp)
                .clickable(onClick = remember(onPick, s) { EmojiClickAction(onPick, s) }),
            fontSize = 26.sp,
        )
    }
}
