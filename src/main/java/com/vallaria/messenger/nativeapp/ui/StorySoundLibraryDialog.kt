/*
 * Shows the sound library as a dialog with two sort chips over a list supplied by the caller. The
 * dialog owns only the chosen sort key, which starts at "trending". Each chip first sets that key
 * through its remembered action, then reports it to onSortChange so the caller can reload. While
 * loading is true a spinner replaces the list, and an empty list shows a placeholder. There is no
 * confirm button: a sound is picked by tapping its row.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/**
 * The story sound library, trending first or most recent first. A tap on a sound picks it; a new
 * order asks the caller for the list again through onSortChange.
 */
@Composable
fun StorySoundLibraryDialog(
    sounds: List<StorySound>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onSelect: (StorySound) -> Unit,
    onSortChange: (String) -> Unit,
) {
    val yc = LocalYoyoColors.current
    // Local to this dialog, so reopening it starts at "trending" again, whatever order the caller
    // last loaded.
    val sort = remember { mutableStateOf("trending") }
    // Remembered, so both chips reuse the same action objects bound to this sort state.
    val onTrending = remember { TrendingSortAction(sort) }
    val onRecent = remember { RecentSortAction(sort) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Sound library") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The sort action runs before onSortChange, so the reported value is the one
                    // just set.
                    FilterChip(
                        selected = sort.value == "trending",
                        onClick = {
                            onTrending()
                            onSortChange(sort.value)
                        },
                        label = { Text("Trending") },
                    )
                    FilterChip(
                        selected = sort.value == "recent",
                        onClick = {
                            onRecent()
                            onSortChange(sort.value)
                        },
                        label = { Text("Recent") },
                    )
                }
                when {
                    // loading is checked first, so sounds passed in stay hidden until the caller
                    // clears it.
                    loading -> CircularProgressIndicator(Modifier.padding(16.dp))
                    sounds.isEmpty() -> Text("No sounds yet", color = yc.textSecondary)
                    else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Keyed by sound id. Ids must be distinct, because LazyColumn throws on
                        // duplicate keys.
                        items(sounds, key = { it.id }) { sound ->
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable(onClick = SoundSelectAction(onSelect, sound))
                                    .padding(vertical = 8.dp),
                            ) {
                                Text(
                                    sound.title,
                                    color = yc.textPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A null or blank artist is dropped: a sound used in 12 stories
                                // reads "12 stories", and with an artist "Artist · 12 stories".
                                Text(
                                    listOfNotNull(sound.artist?.takeIf { it.isNotBlank() }, "${sound.usageCount} stories")
                                        .joinToString(" · "),
                                    color = yc.textSecondary,
                                    fontSize = 12.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
    )
}
