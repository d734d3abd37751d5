/*
 * Holds the full-screen story player and the navigation helpers that its tap handlers call. The
 * viewer keeps two remembered indices, a feed and a story within it, which goNext and goPrevOrFeed
 * move across feed boundaries. The current feed and story are re-clamped from these indices on
 * every recomposition. A per-story Animatable times text and photo stories, while a video story
 * advances when its player reports the end. The reshare and viewers lists open as separate
 * dialogs, and the flags that open them also pause playback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.data.StoryPrivacyOptions
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple

/** How long a text or photo story stays before the next one; a video story runs to its end. */
private const val STORY_SHOW_MS = 5_000

/** Quick reactions offered under someone else's story. */
private val storyReactions = listOf("❤️", "😂", "😮", "😢", "👍", "🔥")

/**
 * The next story of the feed; after a feed's last story, the first story of the next feed; after
 * the last feed, the viewer is dismissed.
 */
internal fun goNext(
    stories: List<StoryItem>,
    feeds: List<StoryFeed>,
    onDismiss: () -> Unit,
    index: MutableIntState,
    feedIndex: MutableIntState,
) {
    // The story index is checked first, so a feed is left only at its last story. With 3 stories
    // at index 2 and feed 0 of 2, this moves to feed 1, story 0.
    when {
        index.intValue < stories.lastIndex -> index.intValue += 1
        feedIndex.intValue < feeds.lastIndex -> {
            feedIndex.intValue += 1
            // Starts the next feed at its first story, not at its first unviewed one as on
            // opening.
            index.intValue = 0
        }
        else -> onDismiss()
    }
}

/**
 * The previous story of the feed; at a feed's first story, the last story of the previous feed;
 * at the very first story nothing changes.
 */
internal fun goPrevOrFeed(feeds: List<StoryFeed>, index: MutableIntState, feedIndex: MutableIntState) {
    when {
        index.intValue > 0 -> index.intValue -= 1
        feedIndex.intValue > 0 -> {
            feedIndex.intValue -= 1
            // The feed index is written first and then read, so this lands on that feed's last
            // story. An empty feed gives -1, which coerceAtLeast turns into 0.
            index.intValue = feeds[feedIndex.intValue].stories.lastIndex.coerceAtLeast(0)
        }
    }
}

/**
 * Plays the stories of [feed] full screen, starting at feed [initialIndex] on its first unviewed
 * story. A tap on the left third goes back, elsewhere forward; holding pauses. Each story shown is
 * marked viewed. Someone else's story takes a reaction, a reshare and, when the caller passes
 * them, a reply to its author (onReply(ownerId, text)) and a chat with them. The user's own story
 * shows its views and reactions, can be deleted and, when the caller passes onUpdatePrivacy,
 * shown to all contacts again.
 */
@Composable
fun StoryViewerDialog(
    feed: List<StoryFeed>,
    initialIndex: Int,
    currentUserId: Int?,
    contacts: List<ContactBuddy>,
    onDismiss: () -> Unit,
    onDelete: (Int) -> Unit,
    onMarkViewed: (Int) -> Unit,
    onReact: (Int, String) -> Unit = NoOpReactListener,
    onReshare: (Int, String, List<Int>) -> Unit = NoOpReshareListener,
    onLoadViewers: (Int, (List<StoryViewerInfo>) -> Unit) -> Unit = StoryViewerDialogEmptyViewersLoader,
    onReply: ((Int, String) -> Unit)? = null,
    onOpenDirect: ((ContactBuddy) -> Unit)? = null,
    onUpdatePrivacy: ((Int, String, List<Int>) -> Unit)? = null,
) {
    val yc = LocalYoyoColors.current
    // initialIndex is read only on the first composition; a later value does not move the viewer.
    val feedIndex = remember { mutableIntStateOf(initialIndex) }
    val index = remember {
        // indexOfFirst gives -1 when every story is viewed, and coerceAtLeast turns that into 0,
        // so a fully viewed feed starts at its first story. An initialIndex outside the feed also
        // starts at 0.
        mutableIntStateOf(feed.getOrNull(initialIndex)?.stories?.indexOfFirst { !it.viewed }?.coerceAtLeast(0) ?: 0)
    }
    // A refresh can shrink the feeds or a feed's stories while the viewer is open.
    val current = feed.getOrNull(feedIndex.intValue.coerceIn(0, feed.lastIndex))
    val stories = current?.stories.orEmpty()
    val story = stories.getOrNull(index.intValue.coerceIn(0, stories.lastIndex))
    // Nothing to show: the viewer dismisses itself from an effect, not during composition, and
    // draws nothing.
    if (current == null || story == null) {
        LaunchedEffect(Unit) { onDismiss() }
        return
    }
    // Decides which footer is shown; with no user id, every story counts as someone else's.
    val mine = currentUserId != null && current.user.id == currentUserId
    val holdingStory = remember { mutableStateOf(false) }
    val showReshare = remember { mutableStateOf(false) }
    val resharePrivacy = remember { mutableStateOf("contacts") }
    val reshareIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showViewers = remember { mutableStateOf(false) }
    val viewers = remember { mutableStateOf<List<StoryViewerInfo>>(emptyList()) }
    // This and the next three states are keyed by story.id, so a new story resets the ended flag,
    // the shown reaction, the reply draft and the progress.
    val videoEnded = remember(story.id) { mutableStateOf(false) }
    val localReaction = remember(story.id) { mutableStateOf(story.myReaction.orEmpty()) }
    val reply = remember(story.id) { mutableStateOf("") }
    val progress = remember(story.id) { Animatable(0f) }
    // Rebuilt on each recomposition, so it always holds the current story list and feeds.
    val next = GoNextAction(stories, feed, onDismiss, index, feedIndex)
    // Typing a reply holds the story until the field is empty again.
    val paused = holdingStory.value || showReshare.value || showViewers.value || reply.value.isNotEmpty()

    // Runs once per story id and only when the caller's data says the story is unviewed.
    LaunchedEffect(story.id) { if (!story.viewed) onMarkViewed(story.id) }
    // A held or covered story keeps its progress and runs on from there.
    LaunchedEffect(story.id, paused) {
        // Video stories skip the timer; they advance through videoEnded instead.
        if (paused || story.isVideo) return@LaunchedEffect
        // Only the remaining share of the 5 s runs: a story paused at 0.4 resumes with 3,000 ms
        // left. A change of paused cancels this effect, and the animation stops where it is.
        progress.animateTo(1f, tween(((1f - progress.value) * STORY_SHOW_MS).toInt(), easing = LinearEasing))
        // Reached only when the animation completes; a cancelled effect never calls next.
        next()
    }
    // The flag resets with each story id, so every video advances once.
    LaunchedEffect(videoEnded.value) { if (videoEnded.value) next() }

    // usePlatformDefaultWidth = false lets the dialog fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // Keying by story id discards the previous story's players, so a new story starts
            // fresh.
            key(story.id) {
                when {
                    story.isImage -> YoyoAsyncImage(
                        model = story.resolvedMediaUrl(),
                        contentDescription = story.body.ifBlank { null },
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                        thumbnailMaxPx = null,
                    )
                    story.isVideo -> ChatVideoPlayer(
                        url = story.resolvedMediaUrl().orEmpty(),
                        modifier = Modifier.fillMaxSize(),
                        mimeType = story.mediaMime,
                        autoPlay = true,
                        showControls = false,
                        fullscreenLayout = true,
                        muted = story.muteOriginalAudio && !story.musicUrl.isNullOrBlank(),
                        onEnded = VideoEndedAction(videoEnded),
                    )
                    else -> {
                        // A bgColor that the platform parser rejects falls back to YoyoPurple
                        // instead of throwing.
                        val bg = runCatching { Color(android.graphics.Color.parseColor(story.bgColor)) }.getOrDefault(YoyoPurple)
                        Box(Modifier.fillMaxSize().background(bg), contentAlignment = Alignment.Center) {
                            Text(
                                story.body,
                                color = Color.White,
                                fontSize = 24.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(24.dp),
                            )
                        }
                    }
                }
                // The story's music plays along; the player is only heard, not seen.
                story.resolvedMusicUrl()?.let { musicUrl ->
                    ChatVideoPlayer(
                        url = musicUrl,
                        modifier = Modifier.size(1.dp),
                        mimeType = story.musicMime,
                        autoPlay = true,
                        showControls = false,
                    )
                }
            }
            // Weights 1 and 2 split the screen into the back third and the forward two thirds.
            Row(Modifier.fillMaxSize()) {
                Box(
                    Modifier.weight(1f).fillMaxHeight().pointerInput(story.id, feed) {
                        StoryViewerBackTapGestures(holdingStory, feed, index, feedIndex).invoke(this)
                    },
                )
                Box(
                    Modifier.weight(2f).fillMaxHeight().pointerInput(story.id, feed) {
                        StoryViewerForwardTapGestures(holdingStory, stories, feed, onDismiss, index, feedIndex).invoke(this)
                    },
                )
            }
            Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(12.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One bar per story of the current feed.
                    stories.forEachIndexed { i, _ ->
                        LinearProgressIndicator(
                            progress = {
                                when {
                                    // Earlier stories show full and later ones empty; only the
                                    // current bar follows the animation. The lambda reads the
                                    // progress at draw time.
                                    i < index.intValue -> 1f
                                    i == index.intValue -> progress.value
                                    else -> 0f
                                }
                            },
                            modifier = Modifier.weight(1f).height(3.dp),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.3f),
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    YAvatar(current.user.displayName, Modifier.size(36.dp))
                    Spacer(Modifier.width(8.dp))
                    Column(Modifier.weight(1f)) {
                        Text(current.user.displayName, color = Color.White, fontWeight = FontWeight.Bold)
                        story.resharedFrom?.let { Text("Reshared from ${it.displayName}", color = Color.White, fontSize = 12.sp) }
                        if (!story.musicUrl.isNullOrBlank()) {
                            // Blank parts are not dropped here, unlike storyMusicLabel: title
                            // "Song" with a blank artist reads "Song · ".
                            val title = listOfNotNull(story.musicTitle, story.musicArtist).joinToString(" · ").ifBlank { "Music" }
                            Text("♪ $title", color = Color.White, fontSize = 12.sp)
                        }
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, "Close", tint = Color.White) }
                }
            }
            Column(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The caption shows only for photos and videos; a text story already shows its
                // body in the centre.
                if (story.body.isNotBlank() && (story.isImage || story.isVideo)) {
                    Text(story.body, color = Color.White)
                }
                if (mine) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = StoryViewersRequest(onLoadViewers, story, viewers, showViewers)) {
                            StoryStatsLabel(story).invoke(this)
                        }
                        Spacer(Modifier.weight(1f))
                        // Offered only for a story limited to some people. It resets the audience
                        // to "contacts" with no ids.
                        if (onUpdatePrivacy != null && story.privacy != "contacts") {
                            TextButton(onClick = { onUpdatePrivacy(story.id, "contacts", emptyList()) }) {
                                Text("Show to all contacts", color = Color.White)
                            }
                        }
                        TextButton(onClick = DeleteStoryAndDismissAction(onDelete, story, onDismiss)) {
                            Text("Delete", color = Color(0xFFFF6B6B))
                        }
                    }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        storyReactions.forEach { emoji ->
                            TextButton(onClick = StoryReactionAction(emoji, onReact, story, localReaction)) {
                                // The chosen reaction is drawn larger. It starts from the story's
                                // own reaction and resets on each new story.
                                Text(emoji, fontSize = if (localReaction.value == emoji) 26.sp else 20.sp)
                            }
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = ShowReshareAction(showReshare)) { Text("Reshare", color = Color.White) }
                        // The author is looked up among contacts, so the message button shows only
                        // for a contact.
                        val author = contacts.firstOrNull { it.id == current.user.id }
                        if (onOpenDirect != null && author != null) {
                            // Dismisses the viewer first, then opens the chat.
                            TextButton(onClick = {
                                onDismiss()
                                onOpenDirect(author)
                            }) { Text("Message ${author.displayName}", color = Color.White) }
                        }
                    }
                    if (onReply != null) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = reply.value,
                                onValueChange = { reply.value = it },
                                modifier = Modifier.weight(1f),
                                placeholder = { Text("Reply…") },
                                singleLine = true,
                                colors = fieldColors(),
                            )
                            // Sends trimmed text to the feed's owner. Clearing the field
                            // afterwards also lifts the pause the reply caused.
                            TextButton(
                                onClick = {
                                    onReply(current.user.id, reply.value.trim())
                                    reply.value = ""
                                },
                                enabled = reply.value.isNotBlank(),
                            ) { Text("Send") }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the full-screen dialog, and its flag pauses the story while it is open.
    if (showViewers.value) {
        AlertDialog(
            onDismissRequest = HideViewersAction(showViewers),
            confirmButton = { TextButton(onClick = HideViewersAction(showViewers)) { Text("Close") } },
            title = { Text("Viewers") },
            text = {
                if (viewers.value.isEmpty()) {
                    Text("No views yet", color = yc.textSecondary)
                } else {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Keyed by viewer id, so each user must appear once.
                        items(viewers.value, key = { it.user.id }) { viewer ->
                            Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                                YAvatar(viewer.user.displayName, Modifier.size(32.dp))
                                Spacer(Modifier.width(10.dp))
                                Text(viewer.user.displayName, color = yc.textPrimary, modifier = Modifier.weight(1f))
                                viewer.reaction?.let { Text(it, fontSize = 18.sp) }
                            }
                        }
                    }
                }
            },
        )
    }

    // Like the viewers list, this flag pauses the story while the dialog is open.
    if (showReshare.value) {
        AlertDialog(
            onDismissRequest = HideReshareAction(showReshare),
            confirmButton = {
                TextButton(
                    onClick = ReshareSubmitAction(onReshare, story, onDismiss, resharePrivacy, reshareIds, showReshare),
                    enabled = StoryPrivacyOptions(resharePrivacy.value, reshareIds.value.toList()).isAudienceValid,
                ) {
                    Text("Reshare")
                }
            },
            dismissButton = { TextButton(onClick = HideReshareAction(showReshare)) { Text("Cancel") } },
            title = { Text("Reshare story") },
            text = {
                Column {
                    // Same picker as the composer, with its own privacy and ids. These are not
                    // keyed to story.id, so a choice made here carries over to the next story's
                    // reshare.
                    StoryAudiencePicker(
                        contacts = contacts,
                        privacy = resharePrivacy,
                        selectedIds = reshareIds,
                        onPrivacyChange = remember { ResharePrivacyChange(resharePrivacy, reshareIds) },
                        onPeopleChange = remember { ReshareIdsChange(reshareIds) },
                    )
                }
            },
        )
    }
}
