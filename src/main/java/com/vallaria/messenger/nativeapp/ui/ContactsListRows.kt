/*
 * Builds the pieces of the chat list that the list builder places inside its LazyColumn.
 * storiesRow turns the screen's story state holders and the image launcher into remembered action
 * objects and passes them to StoriesStrip as plain callbacks. StoriesStrip lays out the fixed
 * tiles and the feed rings in a LazyRow using the private StoryTile and StoryAvatar. archivedRow
 * and emptyActive read the same normalizedSearch and archive lists that ContactsScreen computes,
 * so their counts and texts match the list on screen. None of these functions owns state; they
 * only read the holders or pass them on.
 */
package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YAvatar
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

/**
 * The stories strip at the top of the chat list: "Your story" opens the composer, the camera tile
 * picks photos for a new story (privacy reset to contacts), and each feed opens at its first
 * unviewed story.
 */
@Composable
internal fun storiesRow(
    user: YoyoUser?,
    stories: List<StoryFeed>,
    showStoryComposer: MutableState<Boolean>,
    storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    pendingStoryPrivacy: MutableState<String>,
    pendingStoryAudienceIds: MutableState<List<Int>>,
    onOpenStory: (Int) -> Unit,
    selectedStoryFeedIndex: MutableState<Int?>,
) {
    // Keyed on the launcher only. The two pending-audience holders are not keys, so the caller
    // must keep passing the same holders. The picker's result handler in ContactsScreen reads them
    // later.
    val onPickPhotos = remember(storyImagePicker) {
        LaunchStoryPickerAction(storyImagePicker, pendingStoryPrivacy, pendingStoryAudienceIds)
    }
    // Keyed on the feed list and the callback, so a refreshed feed list yields a new action
    // instead of one that holds the old list. selectedStoryFeedIndex is the holder ContactsScreen
    // reads to open the viewer.
    val onSelectFeed = remember(stories, onOpenStory) {
        StoryFeedSelectAction(stories, onOpenStory, selectedStoryFeedIndex)
    }
    // The composer action is remembered per flag holder, so recomposition does not rebuild it.
    StoriesStrip(
        user = user,
        stories = stories,
        onCreateStory = remember(showStoryComposer) { OpenStoryComposerAction(showStoryComposer) },
        onPickStoryImage = onPickPhotos,
        onSelectStoryUser = onSelectFeed,
    )
}

/**
 * A row of story rings: the user's own tile (onCreateStory), a photo tile (onPickStoryImage) and
 * one ring per feed, purple while it has unviewed stories (onSelectStoryUser).
 */
@Composable
internal fun StoriesStrip(
    user: YoyoUser?,
    stories: List<StoryFeed>,
    onCreateStory: () -> Unit,
    onPickStoryImage: () -> Unit,
    onSelectStoryUser: (StoryFeed) -> Unit,
) {
    val yc = LocalYoyoColors.current
    LazyRow(
        contentPadding = PaddingValues(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The two fixed tiles use constant keys. Feed keys carry a "feed-" prefix (a user with id
        // 7 gives "feed-7"), so no feed key can collide with "my-story" or "story-photos".
        item(key = "my-story") {
            StoryTile(
                label = "Your story",
                ringed = false,
                onClick = onCreateStory,
            ) {
                // With no user the name is empty and the URL null, so StoryAvatar falls back to
                // YAvatar with an empty name.
                StoryAvatar(user?.displayName.orEmpty(), user?.resolvedAvatarUrl(), 56.dp)
                // align comes from the BoxScope that the tile gives its avatar content, which puts
                // the plus badge on the avatar's corner. clip comes before background to make the
                // badge round.
                Icon(
                    Icons.Default.Add,
                    contentDescription = "New story",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(YoyoPurpleSoft),
                    tint = yc.textOnPurple,
                )
            }
        }
        item(key = "story-photos") {
            StoryTile(label = "Photo", ringed = false, onClick = onPickStoryImage) {
                Box(
                    Modifier.size(56.dp).clip(CircleShape).background(yc.card),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.AddAPhoto, contentDescription = "Photo story", tint = yc.textPrimary)
                }
            }
        }
        // Keys must be unique in a lazy list, and Compose throws on a repeated key. Two feeds with
        // the same user id therefore cannot be shown together.
        items(stories, key = { "feed-${it.user.id}" }) { feed ->
            StoryTile(
                label = feed.user.displayName,
                ringed = feed.hasUnviewed,
                onClick = { onSelectStoryUser(feed) },
            ) {
                StoryAvatar(feed.user.displayName, feed.user.resolvedAvatarUrl(), 56.dp)
            }
        }
    }
}

/** A round story tile with its caption; an unviewed feed gets a purple ring. */
@Composable
private fun StoryTile(
    label: String,
    ringed: Boolean,
    onClick: () -> Unit,
    avatar: @Composable BoxScope.() -> Unit,
) {
    val yc = LocalYoyoColors.current
    // The fixed 68 dp width bounds the caption, so a long name is cut with an ellipsis on one
    // line. The whole column, caption included, is the click target.
    Column(
        Modifier.width(68.dp).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The border is applied before the padding, so the ring sits 3 dp outside the avatar. A 56
        // dp avatar becomes 56 + 2·3 + 2·2 = 66 dp, inside the 68 dp column. Viewed and unviewed
        // feeds differ only in ring colour, never in size.
        Box(
            Modifier
                .border(2.dp, if (ringed) YoyoPurpleSoft else yc.stroke, CircleShape)
                .padding(3.dp),
            content = avatar,
        )
        Text(
            label,
            color = yc.textSecondary,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun StoryAvatar(name: String, url: String?, size: Dp) {
    // Same fallback as the chat row: no URL means YAvatar drawn from the name at the requested
    // size.
    if (url != null) {
        YoyoAsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        YAvatar(name, Modifier.size(size))
    }
}

/**
 * The "Archived" entry of the active list, with the archived chat count; while searching it counts
 * the archived chats that match. A tap shows the archived list.
 */
@Composable
internal fun archivedRow(
    normalizedSearch: String,
    archivedItems: List<ContactListItem>,
    filteredArchivedItems: List<ContactListItem>,
    showArchived: MutableState<Boolean>,
) {
    val yc = LocalYoyoColors.current
    // With no search every archived chat is counted; with a search, only the matching ones. For
    // example, 5 archived chats of which 2 match show "2".
    val count = if (normalizedSearch.isEmpty()) archivedItems.size else filteredArchivedItems.size
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable { showArchived.value = true }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Archive, contentDescription = null, tint = yc.textSecondary)
        Spacer(Modifier.width(12.dp))
        Text("Archived", color = yc.textPrimary, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text(count.toString(), color = yc.textSecondary, fontSize = 13.sp)
    }
}

/**
 * The placeholder of an empty active list: no match for the search (pointing at archived matches
 * when there are some), or no chats at all.
 */
@Composable
internal fun emptyActive(
    normalizedSearch: String,
    filteredArchivedItems: List<ContactListItem>,
    archivedItems: List<ContactListItem>,
    yc: YoyoPalette,
) {
    // Branch order matters because the search cases are checked first. A search with 3 archived
    // matches reads "No active chats match — 3 archived do". Without a search, a non-empty archive
    // is taken to mean every chat is archived.
    val text = when {
        normalizedSearch.isNotEmpty() && filteredArchivedItems.isNotEmpty() ->
            "No active chats match — ${filteredArchivedItems.size} archived do"
        // normalizedSearch is already trimmed and lowercased, so typing "  Bob " shows “bob”
        // rather than the raw input.
        normalizedSearch.isNotEmpty() -> "No chats match “$normalizedSearch”"
        archivedItems.isNotEmpty() -> "All your chats are archived"
        else -> "No chats yet — add a contact to start"
    }
    Text(
        text,
        color = yc.textSecondary,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
    )
}
