/*
 * Draws the one-to-one chat as a single composable that keeps its screen state in remembered
 * holders and hands actions on the chat to its callback parameters. Messages are grouped into day
 * timeline items and shown in a LazyColumn. Effects watch the scroll position and the newest
 * message to choose between following new messages and showing a new-message chip. The composer
 * sends text, voice, place, files and stickers, and picked or captured media goes through a draft
 * review before the album callback or the per-draft callback runs. Dialogs for the message menu,
 * reactions, forwarding, batch delete, sticker preview, album items, viewers, mute, clear,
 * unfriend and report are drawn after the main layout, each while its state holder is set.
 */
package com.vallaria.messenger.nativeapp.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ImageSendRequest
import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.ImageUploadStatus
import com.vallaria.messenger.nativeapp.data.SharedContactMeta
import com.vallaria.messenger.nativeapp.media.VoicePlayer
import com.vallaria.messenger.nativeapp.media.VoiceRecorder
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The reactions offered at the top of the message menu; "+" opens the full picker. */
internal val QUICK_REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/** How close to the end, in dp, the list still counts as at the bottom. */
private const val NEAR_BOTTOM_DP = 48

/**
 * The one-to-one chat with [buddy]: the history by day, the composer (text, emoji and stickers,
 * photos and videos through the media editor, camera, files, voice, place, contact), the message
 * menu (reply, react, copy, forward, share, save, stickers, select, delete), selection with batch
 * forward and delete, search in the chat, the media viewer, calls, buzz and the chat's settings
 * (pin, mute, archive, clear, block, unfriend, report).
 *
 * Pictures and videos go through the media editor: several without captions are sent as one
 * album ([onSendImages]), else each as its own message with its caption ([onSendMediaDrafts]).
 * [onSendImage] is taken for callers that send one picture without the editor.
 */
@Composable
fun ChatScreen(
    buddy: ContactBuddy,
    myUserId: Int?,
    messages: List<ChatMessage>,
    contacts: List<ContactBuddy>,
    replyTo: ChatMessage?,
    forwardMsg: ChatMessage?,
    peerTyping: Boolean,
    autoReloadChatMessageId: Int?,
    enterSendsMessage: Boolean,
    onAutoReloadChatHandled: () -> Unit = ChatScreenNoOpAction,
    onClose: () -> Unit,
    onTyping: (Boolean) -> Unit = ChatScreenNoOpTypingChange,
    onSend: (String) -> Unit,
    onCall: (CallKind) -> Unit,
    onOpenContactInfo: () -> Unit = ChatScreenNoOpAction,
    onReply: (ChatMessage) -> Unit,
    onCancelReply: () -> Unit,
    onDelete: (ChatMessage, String) -> Unit,
    onDeleteAlbumItem: (ChatMessage, String, String) -> Unit = ChatScreenNoOpMessageAction,
    onForward: (ChatMessage) -> Unit = ChatScreenNoOpMessageClick,
    onForwardAlbumItem: (ChatMessage, AlbumItem) -> Unit = ChatScreenNoOpAlbumSelect,
    onForwardTo: (ContactBuddy) -> Unit = ChatScreenNoOpContactAction,
    onForwardMessagesTo: (List<ChatMessage>, ContactBuddy) -> Unit = ChatScreenNoOpForwardMessagesTo,
    onCancelForward: () -> Unit = ChatScreenNoOpAction,
    onNudge: () -> Unit = ChatScreenNoOpAction,
    onSendImage: (ByteArray, String, String) -> Unit = ChatScreenNoOpFileAction,
    onSendImages: (List<ImageSendRequest>) -> Unit = ChatScreenNoOpSendImages,
    onSendMediaDrafts: (List<ChatMediaDraft>) -> Unit = ChatScreenNoOpSendMediaDrafts,
    onSendFile: (ByteArray, String, String) -> Unit = ChatScreenNoOpFileAction,
    imageUploads: List<ImageUploadItem> = emptyList(),
    onSendVoice: (ByteArray, Long) -> Unit = ChatScreenNoOpSendVoice,
    onSendLocation: (Double, Double, String?) -> Unit = ChatScreenNoOpSendLocation,
    onSendContact: (ContactBuddy) -> Unit = ChatScreenNoOpContactAction,
    onOpenSharedContact: (SharedContactMeta) -> Unit = ChatScreenNoOpOpenSharedContact,
    onSaveImage: (ChatMessage) -> Unit = ChatScreenNoOpMessageClick,
    onSaveAlbumItem: (AlbumItem) -> Unit = ChatScreenNoOpAlbumItemAction,
    onSaveStickerFromMessage: (ChatMessage) -> Unit = ChatScreenNoOpMessageClick,
    onRemoveStickerFromMessage: (ChatMessage) -> Unit = ChatScreenNoOpMessageClick,
    onToggleSticker: (String) -> Unit = ChatScreenNoOpStickerAction,
    onSendChatSticker: (String) -> Unit = ChatScreenNoOpStickerAction,
    onCreateSticker: (ByteArray, String, String) -> Unit = ChatScreenNoOpFileAction,
    stickerPacks: List<StickerPackUi> = emptyList(),
    stickerCreating: Boolean = false,
    onDeleteMySticker: (StickerUi) -> Unit = ChatScreenNoOpDeleteMySticker,
    onReact: (ChatMessage, String) -> Unit = ChatScreenNoOpReact,
    onTogglePin: () -> Unit,
    onMute: (Long?) -> Unit,
    onUnmute: () -> Unit,
    onArchive: () -> Unit,
    onClearHistory: () -> Unit,
    onBlock: () -> Unit,
    onUnblock: () -> Unit,
    onUnfriend: () -> Unit,
    onReportUser: (String, String) -> Unit,
) {
    val yc = LocalYoyoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // Converts the near-bottom distance to pixels with the current density, once per composition;
    // at density 2.0 the 48 dp become 96 px. The value is handed to the scroll probe below.
    val nearBottomThresholdPx = with(LocalDensity.current) { NEAR_BOTTOM_DP.dp.roundToPx() }

    // Keyed on buddy.id, so opening another contact starts with an empty draft and a cleared
    // typing flag. The holders below have no key and keep their values when only buddy changes.
    val text = remember(buddy.id) { mutableStateOf("") }
    // True from the onTyping(true) report until the matching onTyping(false), so each change is
    // reported once and not on every keystroke.
    val typingSent = remember(buddy.id) { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Starts true, so a freshly opened chat follows its newest message. It is set to false before
    // jumping to a search match or to a message opened by id, so the jump is not undone by
    // following new messages.
    val stickToBottom = remember { mutableStateOf(true) }
    val showNewMsgChip = remember { mutableStateOf(false) }
    // Read by the last-message effect together with "mine": when set, an own new message is
    // scrolled to even if the list was not at the bottom. It is handed to the send-scroll helper
    // through markSending.
    val forceScrollOnOutgoing = remember { mutableStateOf(false) }
    val suppressNearBottomWrite = remember { mutableStateOf(false) }
    val showEmojiPicker = remember { mutableStateOf(false) }
    val showAttachMenu = remember { mutableStateOf(false) }
    val showShareContactPicker = remember { mutableStateOf(false) }
    // The message whose action menu is open. The menu dialog is drawn only while this is non-null,
    // and each menu action receives the holder.
    val menuMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val reactMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val selectionMode = remember { mutableStateOf(false) }
    // Selected message ids. Messages are matched by id through selectedMessages, so an id whose
    // message is no longer in messages is not counted there, although the "selected" title still
    // counts it.
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val showBatchForwardPicker = remember { mutableStateOf(false) }
    // Null, or a state with no items, keeps the media viewer closed; the check near the end of the
    // composable uses isOpen.
    val mediaViewer = remember { mutableStateOf<ChatMediaViewerState?>(null) }
    val previewSticker = remember { mutableStateOf<StickerPreviewModel?>(null) }
    val albumActionMsg = remember { mutableStateOf<ChatMessage?>(null) }
    val albumActionItem = remember { mutableStateOf<AlbumItemActionTarget?>(null) }
    val pdfViewer = remember { mutableStateOf<PdfViewerRequest?>(null) }
    val searchActive = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchPos = remember { mutableIntStateOf(0) }
    val highlightMessageId = remember { mutableStateOf<Int?>(null) }
    // The review dialog is shown only while both the flag below is set and this list is non-empty.
    // Sending or dismissing the review resets both.
    val pendingMediaDrafts = remember { mutableStateOf<List<ChatMediaDraft>>(emptyList()) }
    val showMediaDraftReview = remember { mutableStateOf(false) }
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // Recently picked emojis, newest first. onPickEmoji moves a repeated emoji to the front
    // instead of adding it twice, and trims the list to 24 entries.
    val recentEmojis = remember { mutableStateListOf<String>() }
    // One recorder per time this composable enters the composition, not per contact. The dispose
    // effect below cancels a running recording when the contact changes or the screen leaves.
    val recorder = remember { VoiceRecorder(context) }
    val recording = remember { mutableStateOf(false) }
    // Wall-clock start of the current recording. The timer effect subtracts it from the current
    // time every 500 ms to get the elapsed value shown in the recording row.
    val recordStartedAt = remember { mutableLongStateOf(0L) }
    val recordElapsedMs = remember { mutableLongStateOf(0L) }
    var menuOpen by remember { mutableStateOf(false) }
    var showMuteDialog by remember { mutableStateOf(false) }
    var showClearConfirm by remember { mutableStateOf(false) }
    var showUnfriendConfirm by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }

    // Playback state comes from the shared VoicePlayer object, not from this screen. It is
    // collected here and passed to the row content.
    val playingId = VoicePlayer.playingId.collectAsState()
    val voicePlaying = VoicePlayer.isPlaying.collectAsState()
    val voiceProgress = VoicePlayer.progress.collectAsState()
    val voicePos = VoicePlayer.positionMs.collectAsState()
    val voiceDur = VoicePlayer.durationMs.collectAsState()
    val voiceSpeed = VoicePlayer.speed.collectAsState()

    // Rebuilt only when messages changes. The result mixes day items with ChatTimelineItem.Entry
    // items, and each Entry carries one message as data. The scroll and jump helpers work on these
    // timeline items, not on messages.
    val timelineItems = remember(messages) { groupMessagesByDay(messages, ChatScreenTimelineKey) }
    // Positions in [messages] of the text messages that contain the query.
    val searchMatches = remember(messages, searchQuery.value) {
        // The query is trimmed, so a blank or whitespace-only query gives no matches. Only text
        // messages that are not deleted count, and case is ignored: "  hi " matches "Hi there".
        val q = searchQuery.value.trim()
        // The matches are positions in messages, not in timelineItems, because the day items would
        // shift them. goToMatch turns a position back into a message id.
        if (q.isEmpty()) emptyList() else messages.indices.filter {
            val m = messages[it]
            m.type == "text" && !m.isDeleted && m.body.contains(q, ignoreCase = true)
        }
    }
    // Keeps the order of messages, not the order in which items were selected.
    val selectedMessages = messages.filter { it.id in selectedIds.value }
    // Deleted messages, call logs and buzzes cannot be forwarded. If only such messages are
    // selected, Forward is disabled while Delete stays enabled.
    val selectedForwardable = selectedMessages.filter { !it.isDeleted && !it.isCallLog && !it.isBuzz }
    // Raw URLs of every sticker in the user's packs. The message menu and the sticker preview
    // check this set to choose between adding and removing a sticker.
    val myStickerUrls = stickerPacks.flatMap { pack -> pack.stickers.map { it.url } }.toSet()

    // Called before every outgoing callback (text, voice, place, file, stickers, media), so the
    // scroll state is prepared before the new message reaches messages.
    fun markSending() = markOutgoingSendScroll(
        timelineItems, scope, forceScrollOnOutgoing, stickToBottom, showNewMsgChip, listState, suppressNearBottomWrite,
    )

    // Calling it twice is harmless: the second call finds the flag false and reports nothing.
    fun stopTyping() {
        if (typingSent.value) {
            onTyping(false)
            typingSent.value = false
        }
    }

    // Whitespace-only text is not sent. Clearing the text also restarts the typing effect, which
    // calls stopTyping again; that call does nothing once the flag is false.
    fun sendText() {
        val body = text.value.trim()
        if (body.isEmpty()) return
        markSending()
        onSend(body)
        text.value = ""
        stopTyping()
    }

    // The start time is written before the recording flag, so the timer effect that starts when
    // the flag turns true already reads the new start time. A failed start only shows a toast.
    fun startRecording() {
        if (recorder.start()) {
            recordStartedAt.longValue = System.currentTimeMillis()
            recording.value = true
        } else {
            Toast.makeText(context, "Could not start recording", Toast.LENGTH_SHORT).show()
        }
    }

    // The flag is cleared first, so the composer row comes back and the timer loop ends whether
    // the clip is sent or dropped. Discarding cancels the recorder. Sending stops it and expects
    // the bytes and the duration in milliseconds, or null, which is reported as too short.
    fun stopRecording(send: Boolean) {
        recording.value = false
        if (!send) {
            recorder.cancel()
            return
        }
        val voice = recorder.stop()
        if (voice == null) {
            Toast.makeText(context, "Recording too short", Toast.LENGTH_SHORT).show()
            return
        }
        markSending()
        onSendVoice(voice.first, voice.second)
    }

    // Sends the newest last-known fix with no label. No fresh location is requested, so with no
    // cached fix the user only sees the toast.
    fun sendCurrentLocation() {
        val location = lastKnownLocation(context)
        if (location == null) {
            Toast.makeText(context, "Location unavailable / الموقع غير متاح", Toast.LENGTH_SHORT).show()
            return
        }
        markSending()
        onSendLocation(location.latitude, location.longitude, null)
    }

    // Reading happens on the IO dispatcher. Each picked item that fails to read is dropped by
    // runCatching and mapIndexedNotNull, so three picks with one unreadable give two drafts. If
    // every read fails, nothing opens and no toast is shown.
    val multiImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val drafts = withContext(Dispatchers.IO) {
                // Names missing from the source fall back to "media-<index>.jpg" with image/jpeg.
                // Draft ids join System.nanoTime() with the index, so drafts from one pick still
                // differ when the clock value repeats.
                uris.mapIndexedNotNull { i, uri ->
                    val (bytes, name, mime) = runCatching { readPicked(context, uri, "media-$i.jpg", "image/jpeg") }.getOrNull()
                        ?: return@mapIndexedNotNull null
                    ChatMediaDraft(id = "gallery-${System.nanoTime()}-$i", bytes = bytes, filename = name, mime = mime, previewUri = uri.toString())
                }
            }
            if (drafts.isNotEmpty()) {
                pendingMediaDrafts.value = drafts
                showMediaDraftReview.value = true
            }
        }
    }
    // GetContent gives a single uri, or null when the user backs out, in which case nothing
    // happens.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            // A read failure becomes null through runCatching and is reported with a toast. Only a
            // successful read reaches markSending and onSendFile, with the bytes, name and MIME
            // type in that order.
            val picked = withContext(Dispatchers.IO) {
                runCatching { readPicked(context, uri, "file", "application/octet-stream") }.getOrNull()
            }
            if (picked == null) {
                Toast.makeText(context, "Could not read the file", Toast.LENGTH_SHORT).show()
                return@launch
            }
            markSending()
            onSendFile(picked.first, picked.second, picked.third)
        }
    }
    // The pending camera uri is taken and cleared before anything else, so a later capture cannot
    // reuse an old target. When the camera reports that nothing was saved, the result is ignored.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (saved && uri != null) {
            scope.launch { ChatScreenTakePictureAction(uri, context, pendingMediaDrafts, showMediaDraftReview)() }
        }
    }
    // On denial nothing happens. On grant the camera opens with the same helper the attach menu
    // uses.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCameraCapture(context, takePicture, pendingCameraUri)
    }
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
    }
    // Either location permission is enough; if both are denied, nothing is sent and no toast is
    // shown.
    val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        if (results.values.any { it }) sendCurrentLocation()
    }

    // Scrolling tracks whether the list sits at the bottom, and dismisses keyboard and emoji panel.
    LaunchedEffect(listState) {
        // The flag object lives across every emission the collector handles, so the collector can
        // compare the current scroll state with the previous one. The effect is keyed on the
        // remembered listState and so runs once while the screen stays composed.
        val wasScrolling = Ref.BooleanRef()
        snapshotFlow(NearBottomProbe(listState, nearBottomThresholdPx, suppressNearBottomWrite))
            .collect(ScrollStateCollector(wasScrolling, focusManager, keyboardController, stickToBottom, showEmojiPicker))
    }
    // A new last message: follow it when at the bottom or after sending, else offer the chip.
    val lastMessage = messages.lastOrNull()
    // Keyed on the last message's id, its clientMessageId and the timeline size, so the effect
    // reruns when the newest message changes or when grouping adds or removes items. While a
    // message opened by id is pending, the effect does nothing, so following the newest message
    // cannot override that jump.
    LaunchedEffect(lastMessage?.id, lastMessage?.clientMessageId, timelineItems.size) {
        val last = lastMessage ?: return@LaunchedEffect
        if (autoReloadChatMessageId != null) return@LaunchedEffect
        val mine = myUserId != null && last.fromId == myUserId
        // The list follows when it was at the bottom, or when the new message is mine and a send
        // was just marked. An incoming message while scrolled up shows the chip; an own message
        // while scrolled up, with no marked send, changes nothing.
        if (stickToBottom.value || (mine && forceScrollOnOutgoing.value)) {
            pinChatIfNotEmpty(timelineItems, listState, suppressNearBottomWrite, stickToBottom, showNewMsgChip, forceScrollOnOutgoing)
        } else if (!mine) {
            showNewMsgChip.value = true
        }
    }
    // A message opened from a notification or a search: scroll to it once it is loaded.
    LaunchedEffect(autoReloadChatMessageId, timelineItems) {
        val target = autoReloadChatMessageId ?: return@LaunchedEffect
        if (timelineItems.none { it is ChatTimelineItem.Entry && it.data.id == target }) return@LaunchedEffect
        // Turning off following first keeps the next incoming message from pulling the list away
        // from the target.
        writeStickToBottom(stickToBottom, false)
        highlightMessageId.value = target
        ScrollToMessageAction(timelineItems, scope, listState)(target)
        // The caller is told the jump is handled before the highlight delay, so a recomposition
        // that changes the id does not see it as pending for those three seconds.
        onAutoReloadChatHandled()
        delay(3000)
        // Clears the highlight only if it still marks this target; a search match chosen during
        // the three seconds keeps its own highlight.
        if (highlightMessageId.value == target) highlightMessageId.value = null
    }
    // Typing stops being reported a few seconds after the last keystroke.
    LaunchedEffect(text.value) {
        if (text.value.isBlank()) {
            stopTyping()
            return@LaunchedEffect
        }
        if (!typingSent.value) {
            onTyping(true)
            typingSent.value = true
        }
        delay(4000)
        stopTyping()
    }
    // Refreshes the elapsed time every 500 ms while recording. The loop ends when the flag turns
    // false, and the effect restarts when it turns true again.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            recordElapsedMs.longValue = System.currentTimeMillis() - recordStartedAt.longValue
            delay(500)
        }
    }
    // Runs when the contact changes or the screen leaves the composition. A running recording is
    // cancelled, and a reported typing state is ended, so the peer is not left seeing "typing".
    DisposableEffect(buddy.id) {
        onDispose {
            if (recorder.isRecording()) recorder.cancel()
            if (typingSent.value) onTyping(false)
        }
    }

    // The handler is enabled only while selection, search or the emoji panel is open, so otherwise
    // back goes to the outer handler. When several are open, selection closes first, then search,
    // then the panel.
    BackHandler(enabled = selectionMode.value || searchActive.value || showEmojiPicker.value) {
        when {
            selectionMode.value -> exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
            searchActive.value -> {
                searchActive.value = false
                searchQuery.value = ""
            }
            else -> writeShowEmojiPicker(showEmojiPicker, false)
        }
    }

    // Wraps around in both directions. With 3 matches, position -1 becomes (−1+3)%3 = 2 and
    // position 3 becomes 0. It handles only one lap below zero, which the ±1 callers never go
    // past.
    fun goToMatch(pos: Int) {
        if (searchMatches.isEmpty()) return
        val wrapped = (pos + searchMatches.size) % searchMatches.size
        searchPos.intValue = wrapped
        val id = messages[searchMatches[wrapped]].id
        highlightMessageId.value = id
        writeStickToBottom(stickToBottom, false)
        scrollToMessageId(timelineItems, scope, listState, id)
    }
    // Whenever the matches change, the view jumps to the match with the highest position in
    // messages. An empty result keeps the last highlight and position.
    LaunchedEffect(searchMatches) { if (searchMatches.isNotEmpty()) goToMatch(searchMatches.lastIndex) }

    Box(Modifier.fillMaxSize()) {
        // The wallpaper is drawn first in the Box, so the column with bars and list lies over it.
        ChatWallpaperBackground(scope = ChatWallpaperScope.Peer(buddy.id))
        // Status bar, navigation bar and keyboard insets pad the column, so the composer rises
        // above the keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
            // Top bar: selection actions, the search field, or the contact with calls and menu.
            Row(
                Modifier.fillMaxWidth().background(yc.chatChrome).padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The top bar has three modes in priority order: selection actions, the search
                // field, or the contact with calls and the menu.
                when {
                    selectionMode.value -> {
                        IconButton(onClick = { exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker) }) {
                            Icon(Icons.Default.Close, contentDescription = "Cancel selection", tint = yc.textPrimary)
                        }
                        Text("${selectedIds.value.size} selected", color = yc.textPrimary, fontSize = 18.sp, modifier = Modifier.weight(1f))
                        // Forwarding sends only the forwardable part of the selection, so the
                        // button is enabled only when that part is non-empty.
                        IconButton(onClick = { setShowBatchForwardPicker(showBatchForwardPicker, true) }, enabled = selectedForwardable.isNotEmpty()) {
                            Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = "Forward", tint = yc.textPrimary)
                        }
                        IconButton(onClick = { setShowBatchDeleteConfirm(showBatchDeleteConfirm, true) }, enabled = selectedMessages.isNotEmpty()) {
                            Icon(Icons.Default.Delete, contentDescription = "Delete", tint = yc.textPrimary)
                        }
                    }
                    searchActive.value -> {
                        IconButton(onClick = {
                            searchActive.value = false
                            searchQuery.value = ""
                            highlightMessageId.value = null
                        }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close search", tint = yc.textPrimary) }
                        OutlinedTextField(
                            value = searchQuery.value,
                            onValueChange = { searchQuery.value = it },
                            placeholder = { Text("Search in chat / بحث") },
                            singleLine = true,
                            modifier = Modifier.weight(1f),
                            colors = fieldColors(),
                        )
                        Text(
                            if (searchMatches.isEmpty()) "0/0" else "${searchPos.intValue + 1}/${searchMatches.size}",
                            color = yc.textSecondary,
                            fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                        // Up and down step through the matches with wrap-around, through
                        // goToMatch.
                        IconButton(onClick = { goToMatch(searchPos.intValue - 1) }, enabled = searchMatches.isNotEmpty()) {
                            Icon(Icons.Default.KeyboardArrowUp, contentDescription = "Previous", tint = yc.textPrimary)
                        }
                        IconButton(onClick = { goToMatch(searchPos.intValue + 1) }, enabled = searchMatches.isNotEmpty()) {
                            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Next", tint = yc.textPrimary)
                        }
                    }
                    else -> {
                        IconButton(onClick = onClose) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = yc.textPrimary)
                        }
                        Row(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = onOpenContactInfo),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(Modifier.size(38.dp).clip(CircleShape).background(YoyoPurpleSoft), contentAlignment = Alignment.Center) {
                                // Without an avatar URL, the first character of the name,
                                // upper-cased, is shown on the soft purple circle. An empty name
                                // leaves the circle blank.
                                val avatar = buddy.resolvedAvatarUrl()
                                if (avatar != null) {
                                    YoyoAsyncImage(avatar, null, Modifier.fillMaxSize(), ContentScale.Crop, 160)
                                } else {
                                    Text(buddy.displayName.take(1).uppercase(), color = Color.White, fontWeight = FontWeight.Bold)
                                }
                            }
                            Spacer(Modifier.width(8.dp))
                            Column {
                                Text(buddy.displayName, color = yc.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text(
                                    if (peerTyping) "typing… / يكتب…" else buddy.presenceLabel,
                                    color = if (peerTyping) YoyoPurpleSoft else yc.textSecondary,
                                    fontSize = 12.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // Calls are offered only when the chat is not with the user's own account.
                        if (!buddy.isSelf(myUserId)) {
                            IconButton(onClick = { onCall(CallKind.AUDIO) }) { Icon(Icons.Default.Call, contentDescription = "Voice call", tint = yc.textPrimary) }
                            IconButton(onClick = { onCall(CallKind.VIDEO) }) { Icon(Icons.Default.Videocam, contentDescription = "Video call", tint = yc.textPrimary) }
                        }
                        Box {
                            IconButton(onClick = { menuOpen = true }) { Icon(Icons.Default.MoreVert, contentDescription = "More", tint = yc.textPrimary) }
                            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                                // The flags are nullable; null counts as not muted and not
                                // blocked, like false. Pinned and archived are compared with true
                                // the same way.
                                val muted = buddy.muted == true
                                val blocked = buddy.blocked == true
                                // Each label is paired with its action. Menu items close the menu
                                // before running the action, so an action that opens a dialog does
                                // not leave the menu over it.
                                listOfNotNull(
                                    "Contact info" to onOpenContactInfo,
                                    "Search" to { searchActive.value = true },
                                    "Buzz!" to onNudge,
                                    (if (buddy.pinned == true) "Unpin chat" else "Pin chat") to onTogglePin,
                                    if (muted) "Unmute" to onUnmute else "Mute…" to { showMuteDialog = true },
                                    (if (buddy.archived == true) "Unarchive" else "Archive") to onArchive,
                                    "Clear history…" to { showClearConfirm = true },
                                    if (blocked) "Unblock" to onUnblock else "Block" to onBlock,
                                    "Remove contact…" to { showUnfriendConfirm = true },
                                    "Report…" to { showReport = true },
                                ).forEach { (label, action) ->
                                    DropdownMenuItem(text = { Text(label) }, onClick = {
                                        menuOpen = false
                                        action()
                                    })
                                }
                            }
                        }
                    }
                }
            }

            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Packs the screen state and callbacks into one function that the list calls for
                // each row, so every row gets the same holders that the dialogs below read.
                val itemContent = ChatScreenItemContent(
                    timelineItems, myUserId, searchMatches, searchQuery, messages, highlightMessageId,
                    selectedIds, selectionMode, showBatchDeleteConfirm, showBatchForwardPicker, onReply,
                    onOpenSharedContact, playingId, voicePlaying, voiceProgress, voicePos, voiceDur, voiceSpeed,
                    menuMsg, context, mediaViewer, previewSticker, albumActionMsg, albumActionItem, scope,
                    pdfViewer, onReact, timelineItems, listState,
                )
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                        // A tap on the list, outside the items' own click handlers, goes to a
                        // handler that receives the focus manager, the keyboard controller and the
                        // emoji panel flag.
                        detectTapGestures(onTap = DismissKeyboardOnOffset(focusManager, keyboardController, showEmojiPicker))
                    },
                    contentPadding = PaddingValues(vertical = 8.dp),
                ) {
                    // Keys come from the timeline items, not from row positions, so rows keep
                    // their state when messages are added above or below them.
                    items(count = timelineItems.size, key = { i -> TimelineItemKey(timelineItems[i]) }) { i ->
                        itemContent(this, i)
                    }
                }
                // The hint is drawn over the list only while there are no messages at all.
                if (messages.isEmpty()) {
                    Text(
                        "Say hi to ${buddy.displayName} 👋",
                        color = yc.textSecondary,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
                if (showNewMsgChip.value) {
                    // The chip runs the same pin-to-bottom helper as the last-message effect,
                    // inside the screen's coroutine scope.
                    SmallFloatingActionButton(
                        onClick = {
                            scope.launch {
                                pinChatIfNotEmpty(timelineItems, listState, suppressNearBottomWrite, stickToBottom, showNewMsgChip, forceScrollOnOutgoing)
                            }
                        },
                        containerColor = YoyoPurple,
                        contentColor = Color.White,
                        modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp),
                    ) { Icon(Icons.Default.KeyboardArrowDown, contentDescription = "New messages") }
                }
            }

            // Finished uploads are hidden. A failed upload shows its error, or "Failed" when there
            // is none, in the danger colour. Progress runs from 0 to 100 and is scaled for the
            // bar, so 45 becomes 0.45.
            imageUploads.filter { it.status != ImageUploadStatus.DONE }.forEach { upload ->
                Column(Modifier.fillMaxWidth().background(yc.surface).padding(horizontal = 12.dp, vertical = 4.dp)) {
                    Text(
                        "${upload.filename} · ${if (upload.status == ImageUploadStatus.FAILED) upload.error ?: "Failed" else "${upload.progress}%"}",
                        color = if (upload.status == ImageUploadStatus.FAILED) yc.danger else yc.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    LinearProgressIndicator(progress = { upload.progress / 100f }, modifier = Modifier.fillMaxWidth(), color = YoyoPurpleSoft)
                }
            }

            replyTo?.let { reply ->
                Row(
                    Modifier.fillMaxWidth().background(yc.surface).padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // A reply without a sender name is shown as from the chat partner.
                        Text("Replying to ${reply.fromName ?: buddy.displayName}", color = YoyoPurpleSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(reply.previewText(), color = yc.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    IconButton(onClick = onCancelReply) { Icon(Icons.Default.Close, contentDescription = "Cancel reply", tint = yc.textSecondary) }
                }
            }

            when {
                // Only one composer row is shown. The checks go in order: blocked by me, blocked
                // by the peer, recording, then the normal composer. A chat blocked both ways shows
                // the unblock row.
                buddy.blocked == true -> Row(
                    Modifier.fillMaxWidth().background(yc.surface).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("You blocked ${buddy.displayName}", color = yc.textSecondary, modifier = Modifier.weight(1f))
                    TextButton(onClick = onUnblock) { Text("Unblock") }
                }
                buddy.blockedByPeer == true -> Text(
                    "You can't reply to this chat / لا يمكنك الرد",
                    color = yc.textSecondary,
                    modifier = Modifier.fillMaxWidth().background(yc.surface).padding(16.dp),
                )
                recording.value -> Row(
                    Modifier.fillMaxWidth().background(yc.surface).padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { stopRecording(send = false) }) { Icon(Icons.Default.Delete, contentDescription = "Discard", tint = yc.danger) }
                    // Negative values are raised to zero. 75 400 ms gives 75 s, shown as "1:15".
                    val seconds = (recordElapsedMs.longValue / 1000).coerceAtLeast(0)
                    Text("● Recording %d:%02d".format(seconds / 60, seconds % 60), color = yc.danger, modifier = Modifier.weight(1f))
                    IconButton(onClick = { stopRecording(send = true) }) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send voice", tint = YoyoPurpleSoft) }
                }
                else -> Row(
                    Modifier.fillMaxWidth().background(yc.surface).padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Opening the panel first clears focus and hides the keyboard, so the two do
                    // not stack. Closing it does not bring the keyboard back.
                    IconButton(onClick = {
                        if (showEmojiPicker.value) {
                            writeShowEmojiPicker(showEmojiPicker, false)
                        } else {
                            focusManager.clearFocus()
                            keyboardController?.hide()
                            writeShowEmojiPicker(showEmojiPicker, true)
                        }
                    }) {
                        Icon(
                            if (showEmojiPicker.value) Icons.Default.Keyboard else Icons.Default.EmojiEmotions,
                            contentDescription = "Emoji and stickers",
                            tint = yc.textSecondary,
                        )
                    }
                    // With enterSendsMessage the field is single-line and the IME shows a Send
                    // action that calls sendText. Otherwise it grows to five lines, Enter inserts
                    // a line break, and only the send button sends.
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = { text.value = it },
                        placeholder = { Text("Message / رسالة") },
                        maxLines = 5,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                        keyboardOptions = KeyboardOptions(imeAction = if (enterSendsMessage) ImeAction.Send else ImeAction.Default),
                        keyboardActions = KeyboardActions(onSend = { sendText() }),
                        singleLine = enterSendsMessage,
                        colors = fieldColors(),
                    )
                    Box {
                        IconButton(onClick = { showAttachMenu.value = true }) {
                            Icon(Icons.Default.AttachFile, contentDescription = "Attach", tint = yc.textSecondary)
                        }
                        DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                            DropdownMenuItem(text = { Text("Photos & videos") }, onClick = GalleryPickAction(multiImagePicker, showAttachMenu))
                            DropdownMenuItem(
                                text = { Text("Camera") },
                                onClick = OpenCameraAction(context, cameraPermission, showAttachMenu, takePicture, pendingCameraUri),
                            )
                            DropdownMenuItem(text = { Text("File") }, onClick = FilePickAction(filePicker, showAttachMenu))
                            // An existing fine or coarse grant sends at once. Otherwise both
                            // permissions are requested, and the result handler sends if either
                            // was granted.
                            DropdownMenuItem(text = { Text("Location") }, onClick = {
                                showAttachMenu.value = false
                                if (hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                                    hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                ) {
                                    sendCurrentLocation()
                                } else {
                                    locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                                }
                            })
                            DropdownMenuItem(text = { Text("Contact") }, onClick = HideAttachMenuShowContactPicker(showAttachMenu, showShareContactPicker))
                        }
                    }
                    // The mic replaces the send button while the text is blank, so whitespace-only
                    // text shows the mic. Recording starts at once when already allowed; otherwise
                    // the permission is requested first and recording starts on grant.
                    if (text.value.isBlank()) {
                        IconButton(onClick = {
                            if (hasPermission(context, Manifest.permission.RECORD_AUDIO)) startRecording()
                            else audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                        }) { Icon(Icons.Default.Mic, contentDescription = "Record voice", tint = YoyoPurpleSoft) }
                    } else {
                        IconButton(onClick = { sendText() }) {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = YoyoPurpleSoft)
                        }
                    }
                }
            }

            // The panel sits under the composer inside the padded column. Stickers sent from it go
            // through markSending like other outgoing messages.
            if (showEmojiPicker.value) {
                ChatEmojiStickerPanel(
                    recentEmojis = recentEmojis,
                    onPickEmoji = { emo ->
                        text.value += emo
                        recentEmojis.remove(emo)
                        recentEmojis.add(0, emo)
                        if (recentEmojis.size > 24) recentEmojis.removeAt(recentEmojis.lastIndex)
                    },
                    stickerPacks = stickerPacks,
                    stickerCreating = stickerCreating,
                    onSendSticker = { url ->
                        markSending()
                        onSendChatSticker(url)
                    },
                    onCreateSticker = onCreateSticker,
                    onDeleteMySticker = onDeleteMySticker,
                )
            }
        }
    }

    // The message menu.
    menuMsg.value?.let { msg ->
        val mine = myUserId != null && msg.fromId == myUserId
        // The message's sticker URL, checked against the user's packs to choose between saving and
        // removing.
        val stickerUrl = msg.stickerRawUrl()
        val onDismiss = ClearMenuMsgAction(menuMsg)
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
            text = {
                Column {
                    // Deleted messages get no reaction row; the menu then keeps only Select and
                    // Delete for me.
                    if (!msg.isDeleted) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            QUICK_REACTIONS.forEach { emo ->
                                Text(emo, fontSize = 26.sp, modifier = Modifier.clip(CircleShape).clickable(onClick = ReactWithEmoji(onReact, msg, emo, menuMsg)).padding(4.dp))
                            }
                            Text("+", fontSize = 24.sp, color = yc.textPrimary, modifier = Modifier.clip(CircleShape).clickable(onClick = ShowReactPicker(msg, reactMsg, menuMsg)).padding(8.dp))
                        }
                        HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    }
                    // Entries are added only when they apply. Copy is for text only. Forward and
                    // Share skip deleted messages, call logs and buzzes. Select and Delete for me
                    // are always there.
                    val actions = buildList {
                        if (!msg.isDeleted) add("Reply" to ReplyMenuAction(onReply, msg, menuMsg))
                        if (!msg.isDeleted && msg.type == "text") add("Copy" to ChatScreenCopyMessageAction(clipboard, msg, menuMsg))
                        if (!msg.isDeleted && !msg.isCallLog && !msg.isBuzz) {
                            add("Forward" to ForwardAction(onForward, msg, menuMsg))
                            add("Share…" to ChatScreenMenuLaunchAction(scope, menuMsg, context, msg, myUserId))
                        }
                        if (msg.isImage || msg.isVoice || msg.isFile) add("Save to gallery" to SaveMediaAction(onSaveImage, msg, menuMsg))
                        // Images and picture stickers can be saved as stickers, but emoji stickers
                        // cannot. When the URL is already in the user's packs, the entry offers
                        // removal instead.
                        if (msg.isImage || (msg.isSticker && !msg.isEmojiSticker)) {
                            if (stickerUrl != null && stickerUrl in myStickerUrls) {
                                add("Remove from my stickers" to RemoveAsStickerAction(onRemoveStickerFromMessage, msg, menuMsg))
                            } else {
                                add("Save as sticker" to SaveAsStickerAction(onSaveStickerFromMessage, msg, menuMsg))
                            }
                        }
                        add("Select" to ChatScreenEnterSelectionAction(msg, selectionMode, selectedIds, menuMsg))
                        add("Delete for me" to DeleteForMe(onDelete, msg, menuMsg))
                        // Only the sender can delete a message for everyone, and only while it is
                        // not deleted.
                        if (mine && !msg.isDeleted) add("Delete for everyone" to DeleteForEveryone(onDelete, msg, menuMsg))
                    }
                    // Entries are coloured by label, so any label starting with "Delete" is drawn
                    // in the danger colour.
                    actions.forEach { (label, action) ->
                        Text(
                            label,
                            color = if (label.startsWith("Delete")) yc.danger else yc.textPrimary,
                            modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(vertical = 10.dp),
                        )
                    }
                }
            },
        )
    }

    // The full reaction picker.
    reactMsg.value?.let { msg ->
        AlertDialog(
            onDismissRequest = ChatScreenCloseReactAction(reactMsg),
            confirmButton = { TextButton(onClick = ChatScreenCloseReactAction(reactMsg)) { Text("Close") } },
            title = { Text("React / تفاعل") },
            text = {
                LazyVerticalGrid(columns = GridCells.Adaptive(44.dp), modifier = Modifier.heightIn(max = 320.dp)) {
                    // Every emoji from all categories is shown in one flat grid; a tap reacts and
                    // receives the holder that keeps this picker open.
                    items(EMOJI_CATEGORIES.flatMap { it.emojis }) { emo ->
                        Text(emo, fontSize = 26.sp, modifier = Modifier.clickable(onClick = ChatScreenReactAction(onReact, msg, emo, reactMsg)).padding(4.dp))
                    }
                }
            },
        )
    }

    // Forwarding one message: pick the contact.
    forwardMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = onCancelForward,
            confirmButton = { TextButton(onClick = onCancelForward) { Text("Cancel") } },
            title = { Text("Forward to… / إعادة توجيه إلى") },
            text = {
                Column {
                    // The message being forwarded is previewed in two lines above the contact
                    // list.
                    Text(msg.previewText(), color = yc.textSecondary, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The list content receives the current buddy along with the contacts; each
                    // pick goes to onForwardTo.
                    val content = ChatScreenForwardListContent(contacts, buddy, onForwardTo)
                    LazyColumn(Modifier.heightIn(max = 360.dp)) { content(this) }
                }
            },
        )
    }

    // Forwards only the forwardable part of the selection, which is the count in the title, not
    // the full selection.
    if (showBatchForwardPicker.value) {
        AlertDialog(
            onDismissRequest = ChatScreenHideForwardPickerAction(showBatchForwardPicker),
            confirmButton = { TextButton(onClick = ChatScreenHideForwardPickerAction(showBatchForwardPicker)) { Text("Cancel") } },
            title = { Text("Forward ${selectedForwardable.size} messages to…") },
            text = {
                val content = ChatScreenBatchForwardListContent(
                    contacts, buddy, onForwardMessagesTo, selectedForwardable, showBatchForwardPicker, selectionMode, selectedIds, showBatchDeleteConfirm,
                )
                LazyColumn(Modifier.heightIn(max = 360.dp)) { content(this) }
            },
        )
    }

    if (showBatchDeleteConfirm.value) {
        // Deleting for everyone is offered only when every selected message is mine; a mixed
        // selection or an unknown own id leaves only deletion for me.
        val allMine = selectedMessages.isNotEmpty() && myUserId != null && selectedMessages.all { it.fromId == myUserId }
        AlertDialog(
            onDismissRequest = HideDeleteConfirmAction(showBatchDeleteConfirm),
            title = { Text("Delete ${selectedMessages.size} messages?") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    if (allMine) {
                        TextButton(onClick = ChatScreenDeleteSelectedByScope(
                            selectedMessages, onDelete, showBatchDeleteConfirm, selectionMode, selectedIds, showBatchForwardPicker,
                        )) { Text("Delete for everyone", color = yc.danger) }
                    }
                    TextButton(onClick = ChatScreenDeleteSelectedForMe(
                        selectedMessages, onDelete, showBatchDeleteConfirm, selectionMode, selectedIds, showBatchForwardPicker,
                    )) { Text("Delete for me", color = yc.danger) }
                    TextButton(onClick = HideDeleteConfirmAction(showBatchDeleteConfirm)) { Text("Cancel") }
                }
            },
        )
    }

    // The current chat partner is left out of the list of contacts to share.
    if (showShareContactPicker.value) {
        AlertDialog(
            onDismissRequest = ShareContactPickerDismiss(showShareContactPicker),
            confirmButton = { TextButton(onClick = ShareContactPickerDismiss(showShareContactPicker)) { Text("Cancel") } },
            title = { Text("Share a contact / مشاركة جهة اتصال") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Keys come from contact ids. A pick sends the contact, prepares the outgoing
                    // scroll and receives the picker flag.
                    items(contacts.filter { it.id != buddy.id }, key = ContactIdKey) { c ->
                        Text(
                            c.displayName,
                            color = yc.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = SendContactAndScroll(
                                    onSendContact, c, timelineItems, scope, forceScrollOnOutgoing, stickToBottom,
                                    showNewMsgChip, listState, suppressNearBottomWrite, showShareContactPicker,
                                ))
                                .padding(12.dp),
                        )
                    }
                }
            },
        )
    }

    // Emoji stickers are shown as large text and cannot be added to or removed from packs. Picture
    // stickers are loaded at up to 512 and get the toggle button.
    previewSticker.value?.let { sticker ->
        val inMine = sticker.rawUrl in myStickerUrls
        AlertDialog(
            onDismissRequest = { writePreviewSticker(previewSticker, null) },
            text = {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (sticker.emoji != null) {
                        Text(sticker.emoji, fontSize = 96.sp)
                    } else {
                        YoyoAsyncImage(sticker.displayUrl, null, Modifier.size(200.dp), ContentScale.Fit, 512)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    markSending()
                    onSendChatSticker(sticker.rawUrl)
                    writePreviewSticker(previewSticker, null)
                }) { Text("Send") }
            },
            dismissButton = {
                if (sticker.emoji == null) {
                    TextButton(onClick = {
                        onToggleSticker(sticker.rawUrl)
                        writePreviewSticker(previewSticker, null)
                    }) { Text(if (inMine) "Remove from my stickers" else "Add to my stickers") }
                }
            },
        )
    }

    // The album item dialog needs both the message and the chosen item; the dismiss action clears
    // both, so neither is left behind for the next open.
    val albumMsg = albumActionMsg.value
    val albumTarget = albumActionItem.value
    if (albumMsg != null && albumTarget != null) {
        val dismiss = {
            albumActionMsg.value = null
            albumActionItem.value = null
        }
        // Delete actions pass the item id with "me" or "everyone" as the scope; the dialog decides
        // from mine which of them to offer.
        AlbumItemActionDialog(
            mine = myUserId != null && albumMsg.fromId == myUserId,
            onDismiss = dismiss,
            onReply = ReplyAction(onReply, albumMsg),
            onForward = { onForwardAlbumItem(albumMsg, albumTarget.item) },
            onSave = { onSaveAlbumItem(albumTarget.item) },
            onDeleteMe = { onDeleteAlbumItem(albumMsg, albumTarget.item.id, "me") },
            onDeleteEveryone = { onDeleteAlbumItem(albumMsg, albumTarget.item.id, "everyone") },
        )
    }

    // A viewer state with no items is skipped, so an empty media list never opens the dialog.
    mediaViewer.value?.takeIf { it.isOpen }?.let { viewer ->
        ChatMediaViewerDialog(
            items = viewer.items,
            startIndex = viewer.startIndex,
            peerUserId = buddy.id,
            onDismiss = { writeMediaViewer(mediaViewer, null) },
        )
    }

    // The PDF viewer stays open while a request is set; dismissing it clears the request.
    pdfViewer.value?.let { request ->
        PdfViewerDialog(request, onDismiss = { pdfViewer.value = null })
    }

    // The review is shown only with drafts to review. When it finishes sending, the flag and the
    // drafts are cleared, and dismissing does the same, so the next pick starts empty.
    if (showMediaDraftReview.value && pendingMediaDrafts.value.isNotEmpty()) {
        ChatMediaDraftReview(
            drafts = pendingMediaDrafts.value,
            onUpdateDrafts = { pendingMediaDrafts.value = it },
            onSend = { finalized ->
                markSending()
                if (finalized.size > 1 && finalized.all { it.caption.isBlank() }) {
                    // Several pictures and videos without captions go as one album.
                    onSendImages(finalized.map { ImageSendRequest(it.bytes, it.filename, it.mime, it.previewUri) })
                } else {
                    // One draft, or any draft with a caption, sends every draft as its own
                    // message. Three drafts without captions go as one album, but three drafts
                    // where one has a caption go as three messages.
                    onSendMediaDrafts(finalized)
                }
                showMediaDraftReview.value = false
                pendingMediaDrafts.value = emptyList()
            },
            onDismiss = {
                showMediaDraftReview.value = false
                pendingMediaDrafts.value = emptyList()
            },
        )
    }

    // Each entry pairs a label with the millisecond value given to onMute, which takes a nullable
    // Long. The dialog closes before the callback runs.
    if (showMuteDialog) {
        AlertDialog(
            onDismissRequest = { showMuteDialog = false },
            confirmButton = { TextButton(onClick = { showMuteDialog = false }) { Text("Cancel") } },
            title = { Text("Mute ${buddy.displayName}") },
            text = {
                Column {
                    muteDurations.forEach { (label, ms) ->
                        Text(label, color = yc.textPrimary, modifier = Modifier.fillMaxWidth().clickable {
                            showMuteDialog = false
                            onMute(ms)
                        }.padding(vertical = 10.dp))
                    }
                }
            },
        )
    }

    // The history is cleared only after confirmation; Cancel and outside taps just close the
    // dialog.
    if (showClearConfirm) {
        AlertDialog(
            onDismissRequest = { showClearConfirm = false },
            title = { Text("Clear this chat? / مسح المحادثة؟") },
            text = { Text("All messages with ${buddy.displayName} are removed.") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm = false
                    onClearHistory()
                }) { Text("Clear", color = yc.danger) }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm = false }) { Text("Cancel") } },
        )
    }

    // Removing the contact also needs confirmation, and the dialog closes before onUnfriend runs.
    if (showUnfriendConfirm) {
        AlertDialog(
            onDismissRequest = { showUnfriendConfirm = false },
            title = { Text("Remove ${buddy.displayName}?") },
            confirmButton = {
                TextButton(onClick = {
                    showUnfriendConfirm = false
                    onUnfriend()
                }) { Text("Remove", color = yc.danger) }
            },
            dismissButton = { TextButton(onClick = { showUnfriendConfirm = false }) { Text("Cancel") } },
        )
    }

    // The reason and details go to onReportUser before the dialog closes. The toast is shown
    // without waiting for any result from that callback.
    if (showReport) {
        ReportUserDialog(
            name = buddy.displayName,
            onDismiss = { showReport = false },
            onSubmit = { reason, details ->
                onReportUser(reason, details)
                showReport = false
                Toast.makeText(context, "Report sent / تم إرسال البلاغ", Toast.LENGTH_SHORT).show()
            },
        )
    }
}

/**
 * True only for a granted runtime permission; callers use it to choose between acting at once and
 * asking the user first.
 */
private fun hasPermission(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/** The newest position any enabled provider knows; null when none has one. */
@SuppressLint("MissingPermission")
private fun lastKnownLocation(context: Context): Location? {
    // Only enabled providers are asked. A provider whose lookup throws is skipped through
    // runCatching. Among the fixes returned, the one with the largest time value wins.
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    return manager.getProviders(true)
        .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
}
