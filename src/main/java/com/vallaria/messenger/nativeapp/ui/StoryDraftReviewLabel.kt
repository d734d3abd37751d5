/*
 * Renders the publish button text inside a row: a progress word while publishing, otherwise a
 * draft count with a singular or plural noun.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft

internal class StoryDraftReviewLabel(
    private val publishing: Boolean,
    private val drafts: List<StoryMediaDraft>
) {
    @Composable
    fun RowScope.Label() {
        // One draft gives "Publish 1 story", three give "Publish 3 stories", and zero takes the
        // plural form.
        Text(
            if (publishing) "Publishing…"
            else "Publish ${drafts.size} stor${if (drafts.size == 1) "y" else "ies"}"
        )
    }

}
