/*
 * Renders the stories screen: a header with a refresh button, a create button, one card per
 * contact feed and an empty-state card, with dialogs layered on top according to remembered flags.
 * A text story goes from the composer dialog straight to onCreateTextStory. Media stories go
 * through a system picker that turns the chosen files into StoryMediaDraft entries, which are
 * reviewed in a second dialog and handed to publishStories in a coroutine. Music comes from an
 * uploaded file or the sound library, and musicTargetDraftId decides whether it lands on one draft
 * or in pendingStoryMusic. All data work is left to the callback parameters, and the loaders
 * answer through a trailing lambda.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryMediaDraft
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar
import com.vallaria.messenger.nativeapp.ui.theme.YCard
import com.vallaria.messenger.nativeapp.ui.theme.YPrimaryButton
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Feeds, contacts and user arrive as plain values, and every change is reported upward through
 * callbacks. The page shows new data only when the caller passes new lists, which onRefresh is
 * called to bring about.
 */
@Composable
fun StoriesPage(
    user: YoyoUser?,
    stories: List<StoryFeed>,
    contacts: List<ContactBuddy>,
    onRefresh: () -> Unit,
    onCreateTextStory: (String, String, List<Int>, StoryMusicSelection?) -> Unit,
    onCreateImageStory: (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit,
    onCreateVideoStory: (ByteArray, String, String, String, Long?, String, List<Int>, StoryMusicSelection?) -> Unit,
    onUploadStoryMusic: (ByteArray, String, String, (StoryMusicSelection?) -> Unit) -> Unit,
    onLoadStorySounds: (String, (List<StorySound>) -> Unit) -> Unit,
    onDeleteStory: (Int) -> Unit,
    onReactToStory: (Int, String) -> Unit,
    onReshareStory: (Int, String, List<Int>) -> Unit,
    onLoadStoryViewers: (Int, (List<StoryViewerInfo>) -> Unit) -> Unit,
    onMarkViewed: (Int) -> Unit,
) {
    val yc = LocalYoyoColors.current
    // Used for the content resolver and the metadata retriever in the picker callbacks.
    val context = LocalContext.current
    // The scope is tied to this composition, so the publish job launched on it is cancelled if the
    // page leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on Unit, so the refresh runs once when the page first enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { onRefresh() }
    var showStoryComposer by remember { mutableStateOf(false) }
    var showSoundLibrary by remember { mutableStateOf(false) }
    var libraryLoading by remember { mutableStateOf(false) }
    var librarySounds by remember { mutableStateOf<List<StorySound>>(emptyList()) }
    // The states publishStories works on are kept as objects too.
    val pendingStoryMusicState = remember { mutableStateOf<StoryMusicSelection?>(null) }
    // The delegated var wraps the same holder, so local reads and writes and the writes made by
    // publishStories all reach one state.
    var pendingStoryMusic by pendingStoryMusicState
    val pendingStoryPrivacyState = remember { mutableStateOf("contacts") }
    var pendingStoryPrivacy by pendingStoryPrivacyState
    val pendingStoryAudienceIdsState = remember { mutableStateOf<List<Int>>(emptyList()) }
    var pendingStoryAudienceIds by pendingStoryAudienceIdsState
    val storyDraftsState = remember { mutableStateOf<List<StoryMediaDraft>>(emptyList()) }
    var storyDrafts by storyDraftsState
    // Index of the draft shown in the review dialog; each picker that replaces the drafts resets
    // it to 0.
    var storyDraftIndex by remember { mutableIntStateOf(0) }
    val showStoryDraftReviewState = remember { mutableStateOf(false) }
    var showStoryDraftReview by showStoryDraftReviewState
    val storyPublishingState = remember { mutableStateOf(false) }
    var storyPublishing by storyPublishingState
    // A draft that could not be read or clipped; shown until dismissed.
    val storyMediaError = remember { mutableStateOf<String?>(null) }
    // Id of the draft that should receive the next uploaded or library sound; null sends that
    // music to pendingStoryMusic instead.
    val musicTargetDraftIdState = remember { mutableStateOf<String?>(null) }
    var musicTargetDraftId by musicTargetDraftIdState
    // -1 means no viewer is open, and any value of 0 or more opens StoryViewerDialog at that feed.
    var selectedStoryFeedIndex by remember { mutableIntStateOf(-1) }
    // Recomputed only when the contacts list changes. Entries whose blocked is true are dropped,
    // while false or null stay, and lowercasing makes the sort case-insensitive, so "bob" comes
    // before "Carol".
    val sortedContacts = remember(contacts) {
        contacts.filter { it.blocked != true }.sortedBy { it.displayName.lowercase() }
    }
    // GetMultipleContents allows several files, and an empty result such as a cancelled pick
    // leaves the current drafts and dialogs untouched.
    val storyImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        val drafts = buildList {
            for (uri in uris) {
                // When the resolver reports no type, the file is treated as JPEG. A reported
                // non-image type, such as a video picked through the image filter, is skipped.
                val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
                if (mime.startsWith("image/").not()) continue
                // Each draft gets a fresh random id, which the later map calls use to find it. The
                // display name keeps only the text after the last slash, so a segment
                // "primary:DCIM/cat.jpg" becomes "cat.jpg". Music is copied from pendingStoryMusic
                // as it is, including its enabled flag.
                add(
                    StoryMediaDraft(
                        id = UUID.randomUUID().toString(),
                        uriString = uri.toString(),
                        kind = "image",
                        mime = mime,
                        displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "story.jpg",
                        music = pendingStoryMusic,
                    ),
                )
            }
        }
        // If every chosen file was filtered out, nothing changes. Otherwise the new drafts replace
        // any earlier list and the review dialog opens on the first one.
        if (drafts.isEmpty()) return@rememberLauncherForActivityResult
        storyDrafts = drafts
        storyDraftIndex = 0
        showStoryDraftReview = true
    }
    // Works like the image picker, but each video's duration is read first, so a video whose
    // length cannot be found never becomes a draft.
    val storyVideoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        val drafts = buildList {
            for (uri in uris) {
                val mime = context.contentResolver.getType(uri) ?: "video/mp4"
                if (mime.startsWith("video/").not()) continue
                // A new retriever is made for each file and released in the finally block whether
                // or not reading worked; runCatching swallows any error from the release.
                val retriever = MediaMetadataRetriever()
                // A file the retriever can't open, or a null or non-numeric duration, skips the
                // file via the trailing continue. The clip end is capped: a 45,000 ms video gets
                // clipEndMs 30,000, and a 12,000 ms one keeps 12,000.
                val durationMs = try {
                    retriever.setDataSource(context, uri)
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                } catch (_: Exception) {
                    null
                } finally {
                    runCatching { retriever.release() }
                } ?: continue
                // Unlike image drafts, video drafts copy the pending music with enabled forced to
                // true.
                add(
                    StoryMediaDraft(
                        id = UUID.randomUUID().toString(),
                        uriString = uri.toString(),
                        kind = "video",
                        mime = mime,
                        displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "story.mp4",
                        music = pendingStoryMusic?.copy(enabled = true),
                        videoDurationMs = durationMs,
                        trimStartMs = 0L,
                        // Video clips are capped at 30 seconds
                        trimEndMs = minOf(durationMs, 30_000L),
                    ),
                )
            }
        }
        if (drafts.isEmpty()) return@rememberLauncherForActivityResult
        storyDrafts = drafts
        storyDraftIndex = 0
        showStoryDraftReview = true
    }
    // A single audio file is picked here, from either the composer or the draft review, and read
    // fully into memory before upload. A null uri or a stream that cannot be opened ends the
    // callback without calling onUploadStoryMusic.
    val storyMusicPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@rememberLauncherForActivityResult
        // The fallback MIME type and the fallback name are used only when the resolver or the uri
        // gives none.
        val mime = context.contentResolver.getType(uri) ?: "audio/mpeg"
        val name = uri.lastPathSegment?.substringAfterLast('/') ?: "sound.mp3"
        // musicTargetDraftId is read when the upload answers, not when the file was picked. With a
        // target id only the matching draft gets the music, and without one the music becomes
        // pendingStoryMusic. The target is cleared either way, so the next pick goes to the
        // pending music again.
        onUploadStoryMusic(bytes, name, mime) { music ->
            val draftId = musicTargetDraftId
            storyDrafts = if (draftId != null) {
                storyDrafts.map { draft -> if (draft.id == draftId) draft.copy(music = music) else draft }
            } else {
                storyDrafts
            }
            if (draftId == null) pendingStoryMusic = music
            musicTargetDraftId = null
        }
    }

    // The list holds three items: the header, the create button together with all feed cards, and
    // the empty state. The feed cards are built with forEachIndexed inside one item, so they are
    // composed together rather than lazily.
    LazyColumn(
        modifier = Modifier.fillMaxSize().yoyoScreenBackground(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("Stories", color = yc.textPrimary, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
                    Text("AWS-backed updates from your contacts", color = yc.textSecondary, fontSize = 13.sp)
                }
                Button(onClick = onRefresh) { Text("Refresh") }
            }
        }

        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Clears the audience from any earlier session before the composer opens; privacy
                // and music are not reset here.
                YPrimaryButton(
                    onClick = {
                        pendingStoryAudienceIds = emptyList()
                        showStoryComposer = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
                        Icon(Icons.Filled.AutoStories, null, modifier = Modifier.size(18.dp), tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text("Create Story")
                    }
                }
                // Tapping a card opens the viewer at this feed position and marks only the first
                // unviewed story in it. A feed whose stories are all viewed makes no mark call.
                stories.forEachIndexed { feedIndex, story ->
                    YCard(
                        onClick = {
                            selectedStoryFeedIndex = feedIndex
                            story.stories.firstOrNull { !it.viewed }?.let { onMarkViewed(it.id) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            YAvatar(story.user.displayName, modifier = Modifier.size(44.dp))
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(story.user.displayName, color = yc.textPrimary, fontWeight = FontWeight.Bold)
                                // Shows the body of the feed's last story, or "Story update" when
                                // there is no story or its body is null or blank.
                                Text(
                                    story.stories.lastOrNull()?.body.orEmpty().ifBlank { "Story update" },
                                    color = yc.textSecondary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            // The count is the size of the feed's whole story list, viewed stories
                            // included.
                            Text(
                                "${story.stories.size} new",
                                color = yc.accent,
                                fontWeight = FontWeight.Medium,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        }

        item {
            // The empty state sits in its own item, so the list keeps the same three items whether
            // or not there are feeds.
            if (stories.isEmpty()) {
                YCard {
                    Column(modifier = Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Filled.AutoStories, null, modifier = Modifier.size(48.dp), tint = yc.textTertiary)
                        Spacer(Modifier.height(12.dp))
                        Text("No stories yet", color = yc.textPrimary, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Create a yyoo story above or add contacts to see their updates here.",
                            color = yc.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }

    if (showStoryComposer) {
        // onPublishText passes the music only when its enabled flag is set, then closes the
        // composer, clears the pending music and refreshes. The two media paths store privacy,
        // audience and music in the pending states before they close the composer and launch a
        // picker. They do this because the picker callbacks read pendingStoryMusic and
        // publishStories receives the privacy and audience states.
        StoryComposerDialog(
            contacts = sortedContacts,
            selectedMusic = pendingStoryMusic,
            onSelectMusic = { pendingStoryMusic = it },
            onUploadMusic = { storyMusicPicker.launch("audio/*") },
            onBrowseSounds = {
                showSoundLibrary = true
                libraryLoading = true
                onLoadStorySounds("trending") { sounds ->
                    librarySounds = sounds
                    // Loading ends only when the loader answers, so the dialog shows loading until
                    // that callback runs.
                    libraryLoading = false
                }
            },
            onDismiss = {
                showStoryComposer = false
                pendingStoryMusic = null
            },
            onPublishText = { text, privacy, audienceIds, music ->
                onCreateTextStory(text, privacy, audienceIds, music?.takeIf { it.enabled })
                showStoryComposer = false
                pendingStoryMusic = null
                onRefresh()
            },
            onPickImages = { privacy, audienceIds, music ->
                pendingStoryPrivacy = privacy
                pendingStoryAudienceIds = audienceIds
                pendingStoryMusic = music
                showStoryComposer = false
                storyImagePicker.launch("image/*")
            },
            onPickVideo = { privacy, audienceIds, music ->
                pendingStoryPrivacy = privacy
                pendingStoryAudienceIds = audienceIds
                pendingStoryMusic = music
                showStoryComposer = false
                storyVideoPicker.launch("video/*")
            },
        )
    }

    // The dialog shows only while drafts exist, so emptying storyDrafts hides it too.
    if (showStoryDraftReview && storyDrafts.isNotEmpty()) {
        // Draft music actions target the draft at storyDraftIndex; getOrNull yields null for an
        // index out of range, and the music then goes to pendingStoryMusic. onDismiss does nothing
        // while a publish runs, and otherwise drops the drafts, the pending music and the target.
        // onPublish sets storyPublishing before launching, so a second tap during the same publish
        // returns early.
        StoryDraftReviewDialog(
            drafts = storyDrafts,
            index = storyDraftIndex,
            publishing = storyPublishing,
            onIndexChange = { storyDraftIndex = it },
            onUpdateDraft = { updated ->
                storyDrafts = storyDrafts.map { draft -> if (draft.id == updated.id) updated else draft }
            },
            onUploadDraftMusic = {
                musicTargetDraftId = storyDrafts.getOrNull(storyDraftIndex)?.id
                storyMusicPicker.launch("audio/*")
            },
            onBrowseDraftSounds = {
                musicTargetDraftId = storyDrafts.getOrNull(storyDraftIndex)?.id
                showSoundLibrary = true
                libraryLoading = true
                onLoadStorySounds("trending") { sounds ->
                    librarySounds = sounds
                    libraryLoading = false
                }
            },
            onDismiss = {
                if (storyPublishing) return@StoryDraftReviewDialog
                showStoryDraftReview = false
                storyDrafts = emptyList()
                pendingStoryMusic = null
                musicTargetDraftId = null
            },
            onPublish = {
                if (storyPublishing) return@StoryDraftReviewDialog
                storyPublishing = true
                scope.launch {
                    // The state holders are passed rather than their values, so publishStories can
                    // read and write the latest drafts, privacy, audience, flags and error after
                    // it suspends. Nothing else on this page sets storyPublishing back to false.
                    publishStories(
                        context,
                        onCreateVideoStory,
                        onCreateImageStory,
                        onRefresh,
                        storyDraftsState,
                        pendingStoryPrivacyState,
                        pendingStoryAudienceIdsState,
                        showStoryDraftReviewState,
                        pendingStoryMusicState,
                        musicTargetDraftIdState,
                        storyMediaError,
                        storyPublishingState,
                    )
                }
            },
        )
    }

    if (showSoundLibrary) {
        // The library serves both the composer and the draft review. A selection becomes an
        // enabled StoryMusicSelection and goes to the target draft if one is set, or to
        // pendingStoryMusic if not. The target is then cleared and the dialog closed. A sort
        // change sets loading again and reloads with the chosen sort string.
        StorySoundLibraryDialog(
            sounds = librarySounds,
            loading = libraryLoading,
            onDismiss = { showSoundLibrary = false },
            onSelect = { sound ->
                val music = StoryMusicSelection(
                    soundId = sound.id,
                    musicUrl = sound.url,
                    musicMime = sound.mime,
                    title = sound.title,
                    artist = sound.artist,
                    enabled = true,
                )
                musicTargetDraftId?.let { draftId ->
                    storyDrafts = storyDrafts.map { draft ->
                        if (draft.id == draftId) draft.copy(music = music) else draft
                    }
                } ?: run {
                    pendingStoryMusic = music
                }
                musicTargetDraftId = null
                showSoundLibrary = false
            },
            onSortChange = { sort ->
                libraryLoading = true
                onLoadStorySounds(sort) { sounds ->
                    librarySounds = sounds
                    libraryLoading = false
                }
            },
        )
    }

    // The viewer needs a non-negative index and at least one feed. coerceIn keeps the index valid
    // if a refresh shrank the list, so index 4 with three feeds opens feed 2.
    if (selectedStoryFeedIndex >= 0 && stories.isNotEmpty()) {
        // A delete calls onDeleteStory and then onRefresh at once, while the viewer stays open
        // until it is dismissed.
        StoryViewerDialog(
            feed = stories,
            initialIndex = selectedStoryFeedIndex.coerceIn(0, stories.lastIndex),
            currentUserId = user?.id,
            contacts = contacts,
            onDismiss = { selectedStoryFeedIndex = -1 },
            onDelete = { storyId ->
                onDeleteStory(storyId)
                onRefresh()
            },
            onMarkViewed = onMarkViewed,
            onReact = onReactToStory,
            onReshare = onReshareStory,
            onLoadViewers = onLoadStoryViewers,
        )
    }

    // The alert stays up while storyMediaError holds a message. The outside-tap dismissal and the
    // OK button each get a ClearStoryMediaError built on that same state.
    storyMediaError.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearStoryMediaError(storyMediaError),
            confirmButton = { TextButton(onClick = ClearStoryMediaError(storyMediaError)) { Text("OK") } },
            text = { Text(message) },
        )
    }
}
