/*
 * Shows a dialog that steps through the picked story drafts one at a time. The caller owns the
 * draft list, the current index and the publishing flag. Every edit (trim range, caption, music)
 * goes back as a whole updated draft through onUpdateDraft, and paging goes through onIndexChange.
 * A video draft plays its chosen clip in a loop under a range slider over its length, while a
 * photo is shown as an image. While publishing is true, Cancel and every edit control are
 * disabled.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors

/**
 * Reviews the picked photos and videos one at a time before they are published: a caption (up to
 * 600 characters) and music for each, and for a video the clip to send (at least 500 ms, at most
 * 30 s). Publishing sends them all; while it runs the dialog cannot be closed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryDraftReviewDialog(
    drafts: List<StoryMediaDraft>,
    index: Int,
    publishing: Boolean,
    onIndexChange: (Int) -> Unit,
    onUpdateDraft: (StoryMediaDraft) -> Unit,
    onUploadDraftMusic: () -> Unit,
    onBrowseDraftSounds: () -> Unit,
    onDismiss: () -> Unit,
    onPublish: () -> Unit,
) {
    val yc = LocalYoyoColors.current
    // Clamps an index left out of range; with three drafts, 5 shows the third. The list must not
    // be empty: lastIndex would be -1, and coerceIn throws on the range 0..-1.
    val safeIndex = index.coerceIn(0, drafts.lastIndex)
    val draft = drafts[safeIndex]
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onPublish, enabled = !publishing) {
                // The label depends on the publishing flag and the number of drafts.
                with(StoryDraftReviewLabel(publishing, drafts)) { Label() }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !publishing) { Text("Cancel") } },
        title = { Text("Review stories") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(260.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black),
                ) {
                    if (draft.isVideo) {
                        // Original audio is muted only when music is attached, enabled and set to
                        // mute it. The loop between the trim points makes the preview match what
                        // will be sent.
                        ChatVideoPlayer(
                            url = draft.uriString,
                            modifier = Modifier.fillMaxSize(),
                            mimeType = draft.mime,
                            autoPlay = true,
                            showControls = false,
                            fullscreenLayout = true,
                            muted = draft.music?.let { it.enabled && it.muteOriginalAudio } == true,
                            clipStartMs = draft.trimStartMs,
                            clipEndMs = draft.effectiveTrimEndMs,
                            loopClip = true,
                        )
                    } else {
                        YoyoAsyncImage(
                            model = draft.uriString,
                            contentDescription = draft.displayName,
                            modifier = Modifier.fillMaxSize(),
                            thumbnailMaxPx = null,
                        )
                    }
                }
                // Paging shows only for more than one draft. Both buttons work from the clamped
                // index, not the raw one.
                if (drafts.size > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = PreviousIndexAction(onIndexChange, safeIndex), enabled = safeIndex > 0) { Text("‹ Previous") }
                        // Shown 1-based: index 0 of three drafts reads "1 / 3".
                        Text("${safeIndex + 1} / ${drafts.size}", color = yc.textSecondary, modifier = Modifier.weight(1f))
                        TextButton(onClick = NextIndexAction(onIndexChange, safeIndex, drafts), enabled = safeIndex < drafts.lastIndex) { Text("Next ›") }
                    }
                }
                val durationMs = draft.videoDurationMs
                // The trimmer needs a known, positive duration; a video whose length is unknown or
                // zero gets no slider.
                if (draft.isVideo && durationMs != null && durationMs > 0L) {
                    val duration = durationMs.toFloat()
                    // Keyed by draft id, so switching drafts reseeds the slider from that draft's
                    // trim. Within one draft, the local range carries the drag between updates.
                    val range = remember(draft.id) {
                        mutableStateOf(draft.trimStartMs.toFloat()..draft.effectiveTrimEndMs.toFloat())
                    }
                    RangeSlider(
                        value = range.value,
                        onValueChange = StoryDraftRangeChange(duration, range, onUpdateDraft, draft),
                        valueRange = 0f..duration,
                        enabled = !publishing,
                    )
                    Text(
                        "Clip ${formatClipTime(draft.trimStartMs)} – ${formatClipTime(draft.effectiveTrimEndMs)} " +
                            "(${draft.clipDurationMs / 1000} s of at most 30)",
                        color = yc.textSecondary,
                        fontSize = 12.sp,
                    )
                }
                // Each keystroke yields an updated draft. The field shows draft.caption, so typed
                // text appears only once the caller stores the update.
                OutlinedTextField(
                    value = draft.caption,
                    onValueChange = StoryDraftCaptionLimit(onUpdateDraft, draft),
                    label = { Text("Caption (${draft.caption.length}/600)") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !publishing,
                    colors = fieldColors(),
                )
                // Copied into a local val so the smart cast to non-null holds inside the row
                // below.
                val music = draft.music
                if (music != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "♪ ${storyMusicLabel(music)}",
                            color = yc.textPrimary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        // Each toggle builds a fresh enable or disable action around this draft
                        // and its music, then runs it at once.
                        Switch(
                            checked = music.enabled,
                            onCheckedChange = { on ->
                                if (on) StoryDraftMusicEnable(onUpdateDraft, draft, music)() else StoryDraftMusicDisable(onUpdateDraft, draft, music)()
                            },
                            enabled = !publishing,
                        )
                    }
                    // Shown only while the draft has music.
                    TextButton(onClick = RemoveMusicAction(onUpdateDraft, draft), enabled = !publishing) { RemoveMusicLabel(yc) }
                }
                // Unlike the composer, both music sources always show here.
                Row {
                    TextButton(onClick = onBrowseDraftSounds, enabled = !publishing) { Text("Sound library") }
                    TextButton(onClick = onUploadDraftMusic, enabled = !publishing) { Text("Upload music") }
                }
            }
        },
    )
}

/** m:ss of a clip position, e.g. 75,400 ms gives "1:15". */
private fun formatClipTime(ms: Long): String {
    // Integer division drops the part of a second: 75,400 ms becomes 75 s, or 1 min 15 s. Minutes
    // are not capped at 59, so 3,725,000 ms reads "62:05".
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
