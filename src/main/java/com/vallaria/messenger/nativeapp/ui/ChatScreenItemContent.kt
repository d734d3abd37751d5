/*
 * Renders one row of the chat message list for index i. A day-header item becomes a date row. A
 * message entry becomes a call-log bubble, a buzz bubble, or a full bubble. The full bubble sits
 * inside a swipe-to-reply container, with a selection toggle in front of it while selection mode
 * is on. The search query, highlight id, selected ids, selection mode and batch dialog flags are
 * MutableState holders from the caller, so a click here changes the whole screen's state, and
 * every row that reads them recomposes. Voice playback states are only read here and passed on to
 * the bubble.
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
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.SharedContactMeta
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import kotlinx.coroutines.CoroutineScope

/**
 * Composable `itemContent` de la liste des messages de [ChatScreen].
 */
internal class ChatScreenItemContent(
    private val items: List<ChatTimelineItem<ChatMessage>>,
    private val myUserId: Int?,
    private val searchMatches: List<Int>,
    private val searchQuery: MutableState<String>,
    private val messages: List<ChatMessage>,
    private val highlightMessageId: MutableState<Int?>,
    private val selectedIds: MutableState<Set<Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val onReply: (ChatMessage) -> Unit,
    private val onOpenSharedContact: (SharedContactMeta) -> Unit,
    private val playingId: State<Int?>,
    private val voicePlaying: State<Boolean>,
    private val voiceProgress: State<Float>,
    private val voicePos: State<Long>,
    private val voiceDur: State<Long>,
    private val voiceSpeed: State<Float>,
    private val menuMsg: MutableState<ChatMessage?>,
    private val context: Context,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
    private val previewSticker: MutableState<StickerPreviewModel?>,
    private val albumActionMsg: MutableState<ChatMessage?>,
    private val albumActionItem: MutableState<AlbumItemActionTarget?>,
    private val scope: CoroutineScope,
    private val pdfViewer: MutableState<PdfViewerRequest?>,
    private val onReact: (ChatMessage, String) -> Unit,
    private val timelineItems: List<ChatTimelineItem<ChatMessage>>,
    private val listState: LazyListState,
) {
    // The row is always looked up in items by i, so i must be within items' bounds or the lookup
    // throws IndexOutOfBoundsException.
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
                when (val item = items[i]) {
                    is ChatTimelineItem.DayHeader -> DayHeaderRow(item.label)
                    is ChatTimelineItem.Entry -> {
                        val msg = item.data
                        // While myUserId is null, no message counts as mine, so every bubble is
                        // drawn as received; for example, with myUserId = 7 a message with fromId
                        // 7 is mine.
                        val isMine = myUserId != null && msg.fromId == myUserId
                        // Branches are checked in order, so a message flagged both as a call log
                        // and as a buzz renders as a call log.
                        when {
                            msg.isCallLog ->
                                CallLogBubble(msg, isMine, myUserId)
                            msg.isBuzz ->
                                BuzzEventBubble(msg)
                            else -> {
                                // A query that is empty or only whitespace turns matching off,
                                // even if searchMatches still holds entries.
                                val searchActive = searchQuery.value.isNotBlank()
                                // searchMatches holds positions in messages, not message ids; each
                                // position is turned into an id through getOrNull, so a stale
                                // position past the end yields null and never matches. For
                                // example, searchMatches = [3] with messages[3].id = 42 marks
                                // message 42 as a match.
                                val isMatch = searchActive && searchMatches.any { idx ->
                                    messages.getOrNull(idx)?.id == msg.id
                                }
                                // True only for the message whose id is the current highlight
                                // target; the bubble receives this as isActive.
                                val isActive = highlightMessageId.value == msg.id
                                // Selection is tracked by message id, so a row's selected state
                                // does not depend on its position in the list.
                                val isSelected = selectedIds.value.contains(msg.id)
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // The toggle icon is composed only in selection mode;
                                    // otherwise the bubble box takes the full row width.
                                    if (selectionMode.value) {
                                        Icon(
                                            imageVector = if (isSelected) Icons.Filled.CheckCircle
                                                          else Icons.Filled.RadioButtonUnchecked,
                                            contentDescription = null,
                                            modifier = Modifier
                                                .padding(end = 6.dp)
                                                .clickable {
                                                    // isSelected was computed during composition; the
                                                    // click reads that value to decide between removing
                                                    // and adding this id.
                                                    if (isSelected) {
                                                        // The set is replaced with a new one rather than
                                                        // changed in place, so the MutableState assignment
                                                        // triggers recomposition of the rows that read it.
                                                        selectedIds.value = selectedIds.value - msg.id
                                                        // Deselecting the last message leaves selection mode
                                                        // and closes both batch dialogs, so neither stays
                                                        // open with nothing selected.
                                                        if (selectedIds.value.isEmpty()) {
                                                            selectionMode.value = false
                                                            showBatchDeleteConfirm.value = false
                                                            showBatchForwardPicker.value = false
                                                        }
                                                    } else {
                                                        // Adding an id that is already present leaves the
                                                        // set unchanged, because the selection is a Set.
                                                        selectedIds.value = selectedIds.value + msg.id
                                                    }
                                                },
                                            tint = if (isSelected) YoyoPurpleSoft else LocalYoyoColors.current.textSecondary,
                                        )
                                    }
                                    // weight(1f) gives the bubble all the width left after the
                                    // optional selection icon.
                                    Box(
                                        modifier = Modifier.weight(1f),
                                        contentAlignment = Alignment.TopStart,
                                    ) {
                                        // The bubble is built as a lambda and passed as the swipe
                                        // container's content. this@ChatScreenItemContent.scope is
                                        // the class's CoroutineScope, not the LazyItemScope parameter.
                                        val bubbleContent: @Composable () -> Unit = {
                                            ChatBubbleContent(
                                                msg            = msg,
                                                isMine         = isMine,
                                                myUserId       = myUserId,
                                                isActive       = isActive,
                                                isMatch        = isMatch,
                                                onOpenSharedContact    = onOpenSharedContact,
                                                playingId      = playingId,
                                                voicePlaying   = voicePlaying,
                                                voiceProgress  = voiceProgress,
                                                voicePos       = voicePos,
                                                voiceDur       = voiceDur,
                                                voiceSpeed     = voiceSpeed,
                                                selectionMode       = selectionMode,
                                                selectedIds         = selectedIds,
                                                showBatchDeleteConfirm = showBatchDeleteConfirm,
                                                showBatchForwardPicker  = showBatchForwardPicker,
                                                menuMsg             = menuMsg,
                                                context             = context,
                                                allMessages         = messages,
                                                mediaViewer         = mediaViewer,
                                                previewSticker      = previewSticker,
                                                albumActionMsg      = albumActionMsg,
                                                albumActionItem     = albumActionItem,
                                                scope               = this@ChatScreenItemContent.scope,
                                                pdfViewer           = pdfViewer,
                                                onReact             = onReact,
                                                timelineItems       = timelineItems,
                                                listState           = listState,
                                            )
                                        }
                                        // Mode sélection ou message supprimé : swipe désactivé
                                        SwipeToReplyContainer(
                                            enabled = !selectionMode.value && !msg.isDeleted,
                                            onReply = { onReply(msg) },
                                        ) {
                                            // The prebuilt bubble lambda is called inside the
                                            // container, so the swipe gesture wraps the whole
                                            // bubble.
                                            bubbleContent()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    }
}
