/*
 * Holds the story composer dialog and the audience picker that the viewer's reshare dialog also
 * uses. The composer keeps its draft text, privacy key and chosen contact ids in remembered state,
 * and rechecks them through StoryPrivacyOptions on every recomposition. The check gates Post,
 * Photos and Video alike, and all three pass the same audience and music to their callbacks. The
 * selected music belongs to the caller and changes only through onSelectMusic. storyMusicLabel
 * formats that music for this dialog and the draft review.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StoryPrivacyOptions
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/** Story audiences as (privacy, label); the last two keep a list of people. */
private val storyPrivacyChoices = listOf(
    "contacts" to "All my contacts",
    "hide_from" to "All except…",
    "show_to" to "Only…",
)

/**
 * A text story (up to 600 characters) with its audience: all contacts, all but some ("hide_from")
 * or only some ("show_to"), and optional music. Photo and video stories start here too and take
 * the same audience and music. The music rows show only when the caller can upload music or open
 * the sound library.
 */
@Composable
fun StoryComposerDialog(
    contacts: List<ContactBuddy>,
    onDismiss: () -> Unit,
    onPublishText: (String, String, List<Int>, StoryMusicSelection?) -> Unit,
    onPickImages: (String, List<Int>, StoryMusicSelection?) -> Unit,
    onPickVideo: (String, List<Int>, StoryMusicSelection?) -> Unit,
    selectedMusic: StoryMusicSelection? = null,
    onSelectMusic: (StoryMusicSelection?) -> Unit = {},
    onUploadMusic: (() -> Unit)? = null,
    onBrowseSounds: (() -> Unit)? = null,
) {
    val yc = LocalYoyoColors.current
    val text = remember { mutableStateOf("") }
    // Starts at "contacts", the one choice that names no people.
    val privacy = remember { mutableStateOf("contacts") }
    // A Set, so ticking the same contact twice still keeps a single id.
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Recomputed on every recomposition, so the buttons enable or disable as soon as people are
    // ticked or the privacy changes.
    val audienceValid = StoryPrivacyOptions(privacy.value, selectedIds.value.toList()).isAudienceValid
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = StoryComposerPostAction(onPublishText, text, privacy, selectedIds, selectedMusic),
                enabled = text.value.isNotBlank() && audienceValid,
            ) { Text("Post") }
        },
        dismissButton = {
            Row {
                // Photos and Video need only a valid audience, not text, and the typed text is not
                // passed to them.
                TextButton(
                    onClick = StoryComposerPickImage(onPickImages, privacy, selectedIds, selectedMusic),
                    enabled = audienceValid,
                ) { Text("Photos") }
                TextButton(
                    onClick = StoryComposerPickVideo(onPickVideo, privacy, selectedIds, selectedMusic),
                    enabled = audienceValid,
                ) { Text("Video") }
            }
        },
        title = { Text("New story") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The handler is remembered once, so it keeps writing to this same text state
                // across recompositions. The label's count reads the current length.
                OutlinedTextField(
                    value = text.value,
                    onValueChange = remember { StoryComposerTextLimit(text) },
                    label = { Text("What's new? (${text.value.length}/600)") },
                    minLines = 3,
                    colors = fieldColors(),
                )
                // Both handlers are remembered with the dialog's own states. The picker reads
                // privacy and selectedIds directly for its radio and check marks.
                StoryAudiencePicker(
                    contacts = contacts,
                    privacy = privacy,
                    selectedIds = selectedIds,
                    onPrivacyChange = remember { StoryComposerPrivacyChange(privacy, selectedIds) },
                    onPeopleChange = remember { StoryComposerPeopleSelection(selectedIds) },
                )
                // Music controls appear only when at least one source of music is offered. With no
                // selection, only the source buttons show.
                if (onUploadMusic != null || onBrowseSounds != null) {
                    if (selectedMusic != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "♪ ${storyMusicLabel(selectedMusic)}",
                                color = yc.textPrimary,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // Each toggle builds a fresh enable or disable action around the
                            // current selection and runs it at once.
                            Switch(
                                checked = selectedMusic.enabled,
                                onCheckedChange = { on ->
                                    if (on) StoryMusicEnable(onSelectMusic, selectedMusic)() else StoryMusicDisable(onSelectMusic, selectedMusic)()
                                },
                            )
                        }
                        // Shown only while music is selected.
                        TextButton(onClick = StoryMusicRemove(onSelectMusic)) {
                            with(StoryMusicRemoveLabel(yc)) { Label() }
                        }
                    }
                    Row {
                        // Each source button appears only when its callback is passed.
                        if (onBrowseSounds != null) TextButton(onClick = onBrowseSounds) { Text("Sound library") }
                        if (onUploadMusic != null) TextButton(onClick = onUploadMusic) { Text("Upload music") }
                    }
                }
            }
        },
    )
}

/** "Title · Artist" of a story's music, or "Music" when it has neither. */
internal fun storyMusicLabel(music: StoryMusicSelection): String =
    listOfNotNull(music.title, music.artist).filter { it.isNotBlank() }.joinToString(" · ").ifBlank { "Music" }

/**
 * The audience of a story (the composer's and the reshare's): one privacy choice and, for
 * "hide_from" and "show_to", the people it names.
 */
@Composable
internal fun StoryAudiencePicker(
    contacts: List<ContactBuddy>,
    privacy: MutableState<String>,
    selectedIds: MutableState<Set<Int>>,
    onPrivacyChange: (String) -> Unit,
    onPeopleChange: (Set<Int>) -> Unit,
) {
    val yc = LocalYoyoColors.current
    // One row per choice. Both the whole row and its radio button report the same key.
    storyPrivacyChoices.forEach { (key, label) ->
        Row(
            Modifier.fillMaxWidth().clickable { onPrivacyChange(key) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = privacy.value == key, onClick = { onPrivacyChange(key) })
            Text(label, color = yc.textPrimary)
        }
    }
    // The people list shows only for the two choices that name people. Ids ticked earlier stay in
    // state while "contacts" is chosen, and are just not shown.
    if (privacy.value == "hide_from" || privacy.value == "show_to") {
        // Capped at 180 dp, so a long contact list scrolls inside the dialog.
        LazyColumn(Modifier.heightIn(max = 180.dp)) {
            // Rows are keyed by contact id, so they keep their identity when the list changes.
            items(contacts, key = ContactIdKey) { buddy ->
                val checked = buddy.id in selectedIds.value
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Reports the whole new set: with {3, 7} ticked, unticking 7 sends {3}, and
                    // ticking 9 sends {3, 7, 9}.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = { on ->
                            onPeopleChange(if (on) selectedIds.value + buddy.id else selectedIds.value - buddy.id)
                        },
                    )
                    Text(buddy.displayName, color = yc.textPrimary)
                }
            }
        }
    }
}
