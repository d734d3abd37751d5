package com.vallaria.messenger.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette

/**
 * Builds the contacts list by adding rows to the LazyListScope it is invoked with.
 */
internal class ContactsListBuilder(
    private val archivedItems: List<ContactListItem>,
    private val normalizedSearch: String,
    private val shown: List<ContactListItem>,
    private val showArchivedDelegate: MutableState<Boolean>,
    private val user: YoyoUser?,
    private val stories: List<StoryFeed>,
    private val showStoryComposerDelegate: MutableState<Boolean>,
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacyDelegate: MutableState<String>,
    private val pendingStoryAudienceIdsDelegate: MutableState<List<Int>>,
    private val onOpenStory: (Int) -> Unit,
    private val selectedStoryFeedIndexDelegate: MutableState<Int?>,
    private val filteredArchivedItems: List<ContactListItem>,
    private val yc: YoyoPalette,
    private val onOpenChat: (ContactBuddy) -> Unit,
    private val onTogglePin: (ContactBuddy) -> Unit,
    private val onUnmute: (ContactBuddy) -> Unit,
    private val onToggleArchive: (ContactBuddy) -> Unit,
    private val onUnfriend: (ContactBuddy) -> Unit,
    private val onBlock: (ContactBuddy) -> Unit,
    private val onUnblock: (ContactBuddy) -> Unit,
    private val muteTargetDelegate: MutableState<ContactBuddy?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // The stories row and archived entry appear only in the active view; the archived view
        // shows just the contact rows.
        if (!showArchivedDelegate.value) {
            lazyColumn.item(key = "stories-row") {
                storiesRow(
                    user = user,
                    stories = stories,
                    showStoryComposer = showStoryComposerDelegate,
                    storyImagePicker = storyImagePicker,
                    pendingStoryPrivacy = pendingStoryPrivacyDelegate,
                    pendingStoryAudienceIds = pendingStoryAudienceIdsDelegate,
                    onOpenStory = onOpenStory,
                    selectedStoryFeedIndex = selectedStoryFeedIndexDelegate,
                )
            }
            // The archived entry also shows during any search, even when nothing is archived.
            if (archivedItems.isNotEmpty() || normalizedSearch.isNotEmpty()) {
                lazyColumn.item(key = "archived-row") {
                    archivedRow(normalizedSearch, archivedItems, filteredArchivedItems, showArchivedDelegate)
                }
            }
        }
        // The empty placeholder appears only in the active view; an empty archived view adds no
        // rows at all.
        if (shown.isEmpty() && !showArchivedDelegate.value) {
            lazyColumn.item(key = "empty-active") {
                emptyActive(normalizedSearch, filteredArchivedItems, archivedItems, yc)
            }
        }
        // Rows are keyed by buddy id, so ids in shown must be unique; LazyColumn throws on
        // duplicate keys.
        lazyColumn.items(
            items = shown,
            key = { it.buddy.id },
        ) { item ->
            val userId = user?.id
            // Each callback is remembered per item and handler, so ContactItem keeps the same
            // lambdas until either changes.
            ContactItem(
                item = item,
                userId = userId,
                onOpenChat = remember(onOpenChat, item) { { onOpenChat(item.buddy) } },
                onTogglePin = remember(onTogglePin, item) { { onTogglePin(item.buddy) } },
                onUnmute = remember(item, onUnmute) {
                    {
                        // Muted buddies are unmuted at once; an unmuted buddy is only stored in
                        // muteTargetDelegate, not muted here.
                        if (item.buddy.muted == true) {
                            onUnmute(item.buddy)
                        } else {
                            muteTargetDelegate.value = item.buddy
                        }
                    }
                },
                onToggleArchive = remember(onToggleArchive, item) { { onToggleArchive(item.buddy) } },
                onUnfriend = remember(onUnfriend, item) { { onUnfriend(item.buddy) } },
                onBlock = remember(onBlock, item) { { onBlock(item.buddy) } },
                onUnblock = remember(onUnblock, item) { { onUnblock(item.buddy) } },
            )
        }
    }
}
