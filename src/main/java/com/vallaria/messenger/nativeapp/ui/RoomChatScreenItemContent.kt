/*
 * Draws one row of the room chat timeline for a lazy list, chosen by the item's index. Day headers
 * become a label row. Message entries become a row with a selection icon, shown only in selection
 * mode, and a message bubble. Most bubble callbacks are small action objects built from the
 * caller's MutableState holders. Selection, context menu, media, sticker, album and PDF viewers
 * therefore live in the owning screen, and this row only writes to that state. Each call reads
 * selectedIds and selectionMode afresh, so a recomposition shows the current selection.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.RoomUserPreview
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable (LazyItemScope, Int) function type, so an instance can be passed
 * straight to a lazy list's itemsIndexed-style content slot. Every dependency is fixed at
 * construction.
 */
internal class RoomChatScreenItemContent(
    private val items: List<ChatTimelineItem<RoomMessage>>,
    private val myUserId: Int?,
    private val myYahooId: String?,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val room: RoomSummary,
    private val membersById: Map<Int, RoomMember>,
    private val onClearAddContactState: () -> Unit,
    private val profileUser: MutableState<RoomUserPreview?>,
    private val menuMsg: MutableState<RoomMessage?>,
    private val messages: List<RoomMessage>,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
    private val previewSticker: MutableState<StickerPreviewModel?>,
    private val albumActionMsg: MutableState<RoomMessage?>,
    private val albumActionItem: MutableState<AlbumItemActionTarget?>,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val pdfViewer: MutableState<PdfViewerRequest?>,
    private val onReact: (RoomMessage, String) -> Unit,
): @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items. An out-of-range index throws rather than rendering
        // an empty row.
        val item = items[i]
        // Any timeline item kind other than DayHeader and Entry falls to the empty branch and
        // emits nothing.
        when (item) {
            is ChatTimelineItem.DayHeader -> DayHeaderRow(item.label)
            is ChatTimelineItem.Entry -> {
                // isMine controls two things: whether a sender avatar is looked up and whether the
                // profile-opening callback is attached. Both are dropped for the user's own
                // messages.
                val isMine = item.data.isFromCurrentUser(myUserId, myYahooId)
                // Selection is tracked by message id. The icon and bubble therefore reflect it as
                // long as ids stay the same across list rebuilds.
                val isSelected = item.data.id in selectedIds.value
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon's tap handler is built with the same arguments as the bubble's
                    // onTogglePress. Tapping the icon or the bubble toggles selection in the same
                    // way.
                    if (selectionMode.value) {
                        Icon(
                            imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(end = 6.dp)
                                .clickable(onClick = SelectOnClick(item, selectedIds, selectionMode, showBatchDeleteConfirm, showBatchForwardPicker)),
                            tint = if (isSelected) YoyoPurpleSoft else LocalYoyoColors.current.textSecondary,
                        )
                    }
                    // weight(1f) gives the bubble all the width left after the optional icon. With
                    // no icon shown, it spans the full row.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // The avatar lookup yields null when fromId has no entry in membersById.
                        // onContactAdd is null in selection mode or for own messages, which leaves
                        // the bubble without that action. Every callback object is rebuilt on each
                        // recomposition, except the sticker setter. That one is remembered without
                        // keys, so it keeps the first previewSticker holder it saw in this slot.
                        // Media and image taps share the same viewer action built from the full
                        // messages list and this item.
                        RoomMessageBubble(
                            message = item.data,
                            isMine = isMine,
                            currentUserId = myUserId,
                            roomId = room.id,
                            senderAvatarUrl = if (!isMine) membersById[item.data.fromId]?.resolvedAvatarUrl() else null,
                            onContactAdd = if (!isMine && !selectionMode.value) OpenProfileAction(item, myUserId, myYahooId, membersById, onClearAddContactState, profileUser) else null,
                            selectionMode = selectionMode.value,
                            onLongPress = SelectOrMenuAction(item, selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker, menuMsg),
                            onTogglePress = SelectOnClick(item, selectedIds, selectionMode, showBatchDeleteConfirm, showBatchForwardPicker),
                            onMediaTap = OpenMediaViewerAction(messages, item, mediaViewer),
                            onStickerTap = remember { PreviewStickerSetter(previewSticker) },
                            onImageTap = OpenMediaViewerAction(messages, item, mediaViewer),
                            onOpenAlbumMediaViewer = AlbumMediaViewerLauncher(messages, item, mediaViewer),
                            onPickAlbumAction = AlbumItemActionHandler(item, albumActionMsg, albumActionItem),
                            onPdfTap = FileMessageClickHandler(coroutineScope, context, room, pdfViewer),
                            onReact = ReactEmojiAction(onReact, item),
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
