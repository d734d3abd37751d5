/*
 * Publishes every story draft in order, reading image or video bytes and passing them to the
 * matching create callback with the shared privacy, audience and enabled music. After all drafts
 * succeed, the draft review state is cleared and stories are refreshed. Any error is stored in the
 * media error state instead.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.media.StoryVideoClipper
import kotlinx.coroutines.delay

internal suspend fun publishStories(context: Context, onCreateVideoStory: (ByteArray, String, String, String, Long?, String, List<Int>, StoryMusicSelection?) -> Unit, onCreateImageStory: (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit, onRefreshStories: () -> Unit, storyDrafts: MutableState<List<StoryMediaDraft>>, pendingStoryPrivacy: MutableState<String>, pendingStoryAudienceIds: MutableState<List<Int>>, showStoryDraftReview: MutableState<Boolean>, pendingStoryMusic: MutableState<StoryMusicSelection?>, musicTargetDraftId: MutableState<String?>, storyMediaError: MutableState<String?>, storyPublishing: MutableState<Boolean>) {
    try {
        for (draft in storyDrafts.value) {
            val uri = Uri.parse(draft.uriString)
            if (draft.isVideo) {
                val clipStart = draft.trimStartMs
                // The clip is at least 500 ms long; for example, a start of 1000 and a trim end of
                // 1200 gives a clipEnd of 1500.
                val clipEnd = draft.effectiveTrimEndMs.coerceAtLeast(clipStart + 500L)
                // With no known duration, fullDuration equals clipEnd, so only the start or the
                // 30-second limits can force a trim; a start of 0 and an end of 20000 uploads the
                // file unchanged.
                val fullDuration = draft.videoDurationMs ?: clipEnd
                // The original file is uploaded as is only when it is untrimmed and within 30 seconds.
                val needsTrim = clipStart > 0L || clipEnd < fullDuration || (clipEnd - clipStart) > 30000L || fullDuration > 30000L

                if (!needsTrim) {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: throw IllegalStateException("Could not read video")
                    onCreateVideoStory(
                        bytes,
                        draft.displayName,
                        draft.mime,
                        draft.caption,
                        draft.clipDurationMs,
                        pendingStoryPrivacy.value,
                        pendingStoryAudienceIds.value,
                        draft.music?.takeIf { it.enabled }
                    )
                } else {
                    // The clipped result is sent under a fixed name and MP4 type, with its
                    // duration computed as clipEnd minus clipStart.
                    val clippedFile = StoryVideoClipper.clipToTempFile(context, uri, clipStart, clipEnd)
                    val bytes = clippedFile.readBytes()
                    // Errors from deleting the temporary file are swallowed, so they do not stop
                    // publishing.
                    runCatching { clippedFile.delete() }
                    onCreateVideoStory(
                        bytes,
                        "story.mp4",
                        "video/mp4",
                        draft.caption,
                        clipEnd - clipStart,
                        pendingStoryPrivacy.value,
                        pendingStoryAudienceIds.value,
                        draft.music?.takeIf { it.enabled }
                    )
                }
            } else {
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: throw IllegalStateException("Could not read image")
                onCreateImageStory(
                    bytes,
                    draft.displayName,
                    draft.mime,
                    draft.caption,
                    pendingStoryPrivacy.value,
                    pendingStoryAudienceIds.value,
                    draft.music?.takeIf { it.enabled }
                )
            }
            // Drafts are handed off one at a time, with a 250 ms pause after each.
            delay(250)
        }
        // This point is reached only after every draft has been handed off.
        showStoryDraftReview.value = false
        storyDrafts.value = emptyList()
        pendingStoryMusic.value = null
        musicTargetDraftId.value = null
        onRefreshStories()
    } catch (t: Throwable) {
        // A failure partway through keeps storyDrafts unchanged, even though earlier drafts were
        // already passed to the callbacks.
        storyMediaError.value = t.message ?: "Could not publish stories"
    } finally {
        // This runs on both success and failure, so the publishing flag always ends false.
        storyPublishing.value = false
    }
}
