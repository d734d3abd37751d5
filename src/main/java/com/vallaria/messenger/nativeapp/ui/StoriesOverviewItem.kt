/*
 * Shows a short summary block under the story rings: a heading, a count of story rings from
 * contacts, and a usage hint. The count comes from the stories list given at construction, so the
 * text changes only when a new item is built with a different list.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

internal class StoriesOverviewItem(
    private val stories: List<StoryFeed>,
    private val palette: YoyoPalette,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(12.dp))
        // Uses the fixed YoyoPurpleSoft colour instead of a palette colour, so the heading looks
        // the same in every palette.
        Text("Overview", color = YoyoPurpleSoft, fontWeight = FontWeight.SemiBold)
        // Adds "s" for every count except 1. For 1 feed the text is "1 story ring from your
        // contacts", for 3 it is "3 story rings from your contacts", and for an empty list it is
        // "0 story rings from your contacts".
        val summary =
            "${stories.size} story ring${if (stories.size == 1) {
                ""
            } else {
                "s"
            }} from your contacts"
        Text(
            summary,
            modifier = Modifier.padding(top = 4.dp),
            fontSize = 13.sp,
            color = palette.textSecondary,
        )
        Text(
            "Tap a ring to view. Use + / hold My story to publish.",
            modifier = Modifier.padding(top = 6.dp),
            fontSize = 13.sp,
            color = palette.textSecondary,
        )
    }
}
