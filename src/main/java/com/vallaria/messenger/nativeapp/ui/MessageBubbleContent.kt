/*
 * Builds one chat message bubble. ChatBubbleContent hands its arguments to a private composable
 * function object, which reads the shared voice-playback and selection states, wraps the mutable
 * state holders in small callback objects and passes everything to MessageBubble. Reading the
 * State values inside this composable ties recomposition to changes in playback or selection. The
 * callbacks write into screen-level holders such as the menu message, selection set, media viewer
 * and PDF viewer, so the screen responds to a tap by observing those holders rather than through
 * return values. Each call to ChatBubbleContent builds a new function object.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.SharedContactMeta
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps every input as a field so that invoke can be a composable with no parameters. The players'
 * inputs stay as State objects rather than values, so they are read during composition.
 */
private class MessageBubbleContent(
    private val msg: ChatMessage,
    private val mine: Boolean,
    private val myUserId: Int?,
    private val isSearchHit: Boolean,
    private val isNotifHit: Boolean,
    private val onOpenSharedContact: (SharedContactMeta) -> Unit,
    private val playingId: State<Int?>,
    private val voicePlaying: State<Boolean>,
    private val voiceProgress: State<Float>,
    private val voicePos: State<Long>,
    private val voiceDur: State<Long>,
    private val voiceSpeed: State<Float>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Int>>,
    private val showBatchDeleteConfirm: MutableState<Boolean>,
    private val showBatchForwardPicker: MutableState<Boolean>,
    private val menuMsg: MutableState<ChatMessage?>,
    private val context: Context,
    private val messages: List<ChatMessage>,
    private val mediaViewer: MutableState<ChatMediaViewerState?>,
    private val previewSticker: MutableState<StickerPreviewModel?>,
    private val albumActionMsg: MutableState<ChatMessage?>,
    private val albumActionItem: MutableState<AlbumItemActionTarget?>,
    private val scope: CoroutineScope,
    private val pdfViewer: MutableState<PdfViewerRequest?>,
    private val onReact: (ChatMessage, String) -> Unit,
    private val timelineItems: List<ChatTimelineItem<ChatMessage>>,
    private val listState: LazyListState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Delegated reads here subscribe this bubble's composition to the voice player states,
        // such as progress and position.
        val pid by playingId
        val pPlaying by voicePlaying
        val pProg by voiceProgress
        val pPos by voicePos
        val pDur by voiceDur
        val pSpd by voiceSpeed
        // Either kind of hit gives the same highlight, so MessageBubble gets one flag: true for a
        // search hit, a notification hit or both, and false only when neither applies.
        val highlight = isSearchHit || isNotifHit
        val selectionModeValue by selectionMode
        // These callback objects are rebuilt on every recomposition and capture the holders
        // themselves, so a later tap writes into the state the screen observes.
        val onBatchSelect = ToggleOrOpenMenuAction(msg, selectionMode, selectedIds,
            showBatchDeleteConfirm, showBatchForwardPicker, menuMsg)
        val onBatchActions = ToggleSelectOnlyAction(msg, selectedIds, selectionMode,
            showBatchDeleteConfirm, showBatchForwardPicker)
        val onOpenUrl = OpenUrlAction(context)
        val onOpenMediaViewer = MediaViewerOpener(messages, msg, mediaViewer)
        // remember with no keys keeps the setter from the first composition, so it stays bound to
        // the first previewSticker holder even if a later call passes a different one.
        val onStickerPreview = remember { PreviewStickerSetter(previewSticker) }
        val onOpenMediaViewerPair = MediaViewerOpenerPair(messages, msg, mediaViewer)
        val onOpenAlbumMediaViewer = AlbumMediaViewerOpener(messages, msg, mediaViewer)
        val onPickAlbumAction = AlbumActionSetter(msg, albumActionMsg, albumActionItem)
        // VoiceToggler is an object, so every bubble shares the same single instance.
        val onVoiceToggle: (Int, String) -> Unit = VoiceToggler
        val onOpenAttachment = OpenLocationAction(context)
        val onOpenPdf = OpenFileMessageAction(myUserId, scope, context, pdfViewer)
        // Binds this bubble's message to the reaction callback.
        val onReactToMessage: (String) -> Unit = { emoji -> onReact(msg, emoji) }
        // The declared type requires ScrollToMessageAction to be an (Int) -> Unit.
        val onScrollToMessage: (Int) -> Unit =
            ScrollToMessageAction(timelineItems, scope, listState)
        // Passes the plain values read above rather than the State holders.
        MessageBubble(
            msg = msg,
            isMine = mine,
            myUserId = myUserId,
            playingVoiceId = pid,
            voicePlaying = pPlaying,
            voiceProgress = pProg,
            voicePos = pPos,
            voiceDur = pDur,
            voiceSpeed = pSpd,
            isSearchHit = highlight,
            selectionMode = selectionModeValue,
            onBatchSelect = onBatchSelect,
            onBatchActions = onBatchActions,
            onOpenUrl = onOpenUrl,
            onOpenMediaViewer = onOpenMediaViewer,
            onStickerPreview = onStickerPreview,
            onOpenMediaViewerPair = onOpenMediaViewerPair,
            onOpenAlbumMediaViewer = onOpenAlbumMediaViewer,
            onPickAlbumAction = onPickAlbumAction,
            onVoiceToggle = onVoiceToggle,
            onOpenAttachment = onOpenAttachment,
            onOpenPdf = onOpenPdf,
            onOpenSharedContact = onOpenSharedContact,
            onReactToMessage = onReactToMessage,
            onScrollToMessage = onScrollToMessage,
        )
    }
}

/**
 * The bubble of one chat message, with its callbacks bound to the screen's state holders: the
 * message menu, selection, media viewer, sticker preview, album actions, files and scrolling.
 */
@Composable
internal fun ChatBubbleContent(
    msg: ChatMessage,
    isMine: Boolean,
    myUserId: Int?,
    isActive: Boolean,
    isMatch: Boolean,
    onOpenSharedContact: (SharedContactMeta) -> Unit,
    playingId: State<Int?>,
    voicePlaying: State<Boolean>,
    voiceProgress: State<Float>,
    voicePos: State<Long>,
    voiceDur: State<Long>,
    voiceSpeed: State<Float>,
    selectionMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    showBatchDeleteConfirm: MutableState<Boolean>,
    showBatchForwardPicker: MutableState<Boolean>,
    menuMsg: MutableState<ChatMessage?>,
    context: Context,
    allMessages: List<ChatMessage>,
    mediaViewer: MutableState<ChatMediaViewerState?>,
    previewSticker: MutableState<StickerPreviewModel?>,
    albumActionMsg: MutableState<ChatMessage?>,
    albumActionItem: MutableState<AlbumItemActionTarget?>,
    scope: CoroutineScope,
    pdfViewer: MutableState<PdfViewerRequest?>,
    onReact: (ChatMessage, String) -> Unit,
    timelineItems: List<ChatTimelineItem<ChatMessage>>,
    listState: LazyListState,
) {
    // isMatch and isActive fill the search-hit and notification-hit slots. The bubble only uses
    // them joined by OR, so swapping them would not change the highlight.
    MessageBubbleContent(
        msg, isMine, myUserId, isMatch, isActive, onOpenSharedContact,
        playingId, voicePlaying, voiceProgress, voicePos, voiceDur, voiceSpeed,
        selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker, menuMsg,
        context, allMessages, mediaViewer, previewSticker, albumActionMsg, albumActionItem,
        scope, pdfViewer, onReact, timelineItems, listState,
    )()
}
