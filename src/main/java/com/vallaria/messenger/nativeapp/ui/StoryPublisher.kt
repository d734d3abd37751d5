/*
 * Uploads every queued story draft in list order, then clears the draft-review state. Untrimmed
 * videos of at most 30 seconds are sent as their stored bytes; other videos go through
 * StoryVideoClipper into a temporary MP4 that is read and then deleted. Images are sent as read.
 * Each upload passes the shared privacy and audience values to the caller's callback, with a 250
 * ms pause between drafts.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.media.StoryVideoClipper

import kotlinx.coroutines.delay

internal suspend fun publishStories(
    context: Context,
    onCreateVideoStory: (ByteArray, String, String, String, Long?, String?, List<Int>, StoryMusicSelection?) -> Unit,
    onCreateImageStory: (ByteArray, String, String, String, String?, List<Int>, StoryMusicSelection?) -> Unit,
    onRefresh: () -> Unit,
    storyDrafts: MutableState<List<StoryMediaDraft>>,
    pendingStoryPrivacy: MutableState<String>,
    pendingStoryAudienceIds: MutableState<List<Int>>,
    showStoryDraftReview: MutableState<Boolean>,
    pendingStoryMusic: MutableState<StoryMusicSelection?>,
    musicTargetDraftId: MutableState<String?>,
    storyPublishing: MutableState<Boolean>
) {
    try {
        // The list is read once, so drafts changed during the loop are not picked up.
        val drafts = storyDrafts.value
        for (draft in drafts) {
            val uri = Uri.parse(draft.uriString)
            if (draft.isVideo) {
                val start = draft.trimStartMs
                // The clip is at least 500 ms long: start 2000 with a trim end of 2100 gives an
                // end of 2500.
                val end = draft.effectiveTrimEndMs.coerceAtLeast(start + 500L)
                // With no known duration, fullDuration equals end, so only start and length decide
                // the whole-clip case.
                val fullDuration = draft.videoDurationMs ?: end
                val sendBytes: ByteArray
                val sendName: String
                val sendMime: String
                val sendDurationMs: Long

                // The original file is sent as-is when it is untrimmed and within 30 seconds
                val wholeClip = start <= 0L &&
                    end >= fullDuration &&
                    (end - start) <= 30000L &&
                    fullDuration <= 30000L
                if (wholeClip) {
                    // A null stream throws here, which stops the remaining drafts and skips the
                    // cleanup below.
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("Could not read video")
                    sendBytes = bytes
                    sendName = draft.displayName
                    sendMime = draft.mime
                    sendDurationMs = draft.clipDurationMs
                } else {
                    val clipped = StoryVideoClipper.clipToTempFile(context, uri, start, end)
                    sendBytes = clipped.readBytes()
                    // A failed delete is ignored so the upload still goes ahead.
                    runCatching { clipped.delete() }
                    sendName = "story.mp4"
                    sendMime = "video/mp4"
                    // The reported length is the trimmed span: 5000 to 35000 gives 30000.
                    sendDurationMs = (end - start)
                }
                onCreateVideoStory(
                    sendBytes,
                    sendName,
                    sendMime,
                    draft.caption,
                    sendDurationMs,
                    pendingStoryPrivacy.value,
                    pendingStoryAudienceIds.value,
                    draft.music
                )
            } else {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("Could not read image")
                onCreateImageStory(
                    bytes,
                    draft.displayName,
                    draft.mime,
                    draft.caption,
                    pendingStoryPrivacy.value,
                    pendingStoryAudienceIds.value,
                    draft.music
                )
            }
            delay(250)
        }
        // The review state is reset only after every draft has been handed off.
        showStoryDraftReview.value = false
        storyDrafts.value = emptyList()
        pendingStoryMusic.value = null
        musicTargetDraftId.value = null
        onRefresh()
    } finally {
        // This runs in finally, so an exception or a cancelled delay still clears the publishing
        // flag.
        storyPublishing.value = false
    }
}
