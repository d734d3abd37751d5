/*
 * Fills the contacts lazy list from data that is already prepared. An instance is passed as the
 * LazyListScope content, and its invoke emits the rows. Which rows appear depends on showArchived
 * at the moment invoke runs. The stories row and the archived entry row belong only to the active
 * view, while the shown items are emitted in both views. The MutableState holders are shared with
 * the row composables and ContactItem, and the buddy callbacks are bound per item so each row
 * reports its own ContactBuddy.
 */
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

internal class ContactsListBuilder(
    private val archivedItems: List<ContactListItem>,
    private val normalizedSearch: String,
    private val shown: List<ContactListItem>,
    private val showArchived: MutableState<Boolean>,
    private val user: YoyoUser?,
    private val stories: List<StoryFeed>,
    private val showStoryComposer: MutableState<Boolean>,
    private val storyImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val pendingStoryPrivacy: MutableState<String>,
    private val pendingStoryAudienceIds: MutableState<List<Int>>,
    private val onOpenStory: (Int) -> Unit,
    private val selectedStoryFeedIndex: MutableState<Int?>,
    private val filteredArchivedItems: List<ContactListItem>,
    private val yc: YoyoPalette,
    private val onOpenChat: (ContactBuddy) -> Unit,
    private val onTogglePin: (ContactBuddy) -> Unit,
    private val onUnmute: (ContactBuddy) -> Unit,
    private val onToggleArchive: (ContactBuddy) -> Unit,
    private val onUnfriend: (ContactBuddy) -> Unit,
    private val onBlock: (ContactBuddy) -> Unit,
    private val onUnblock: (ContactBuddy) -> Unit,
    private val muteTarget: MutableState<ContactBuddy?>,
) : (LazyListScope) -> Unit {

    /**
     * Row order is fixed: stories, archived entry, empty placeholder, then contacts. Keys must be
     * unique within the list, so buddy ids in shown must not repeat, because LazyColumn rejects
     * duplicate keys.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        if (!showArchived.value) {
            lazyColumn.item(key = "stories-row") {
                storiesRow(
                    user = user,
                    stories = stories,
                    showStoryComposer = showStoryComposer,
                    storyImagePicker = storyImagePicker,
                    pendingStoryPrivacy = pendingStoryPrivacy,
                    pendingStoryAudienceIds = pendingStoryAudienceIds,
                    onOpenStory = onOpenStory,
                    selectedStoryFeedIndex = selectedStoryFeedIndex,
                )
            }
            // A search keeps the archived entry visible even when the archive is empty. For
            // example, with no archived items and the query "ann", the row is still added.
            if (archivedItems.isNotEmpty() || normalizedSearch.isNotEmpty()) {
                lazyColumn.item(key = "archived-row") {
                    archivedRow(normalizedSearch, archivedItems, filteredArchivedItems, showArchived)
                }
            }
        }
        // In the archived view, an empty shown list produces no rows here at all.
        if (shown.isEmpty() && !showArchived.value) {
            lazyColumn.item(key = "empty-active") {
                emptyActive(normalizedSearch, filteredArchivedItems, archivedItems, yc)
            }
        }
        // Each callback is wrapped in remember, keyed on the handler and the item, so the per-row
        // lambda is rebuilt only when one of them changes.
        lazyColumn.items(
            items = shown,
            key = { it.buddy.id },
        ) { item ->
            ContactItem(
                item = item,
                userId = user?.id,
                onOpenChat = remember(onOpenChat, item) { { onOpenChat(item.buddy) } },
                onTogglePin = remember(onTogglePin, item) { { onTogglePin(item.buddy) } },
                onUnmute = remember(item, onUnmute) {
                    {
                        // Muted buddies are unmuted at once; an unmuted buddy is only stored in
                        // muteTarget, not muted here.
                        if (item.buddy.muted == true) {
                            onUnmute(item.buddy)
                        } else {
                            muteTarget.value = item.buddy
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
