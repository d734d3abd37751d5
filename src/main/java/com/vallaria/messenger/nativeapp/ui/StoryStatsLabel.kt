package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/**
 * Content of the stats text button in the story viewer,
 * showing "Views: N · Reactions: M".
 */
internal class StoryStatsLabel(
    private val story: StoryItem,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Both counts are read from the story given at construction. The RowScope receiver is not
        // used.
        Text(
            "Views: ${story.viewerCount} · Reactions: ${story.reactionCount}",
            color = YoyoPurpleSoft,
            fontSize = 12.sp,
        )
    }
}
