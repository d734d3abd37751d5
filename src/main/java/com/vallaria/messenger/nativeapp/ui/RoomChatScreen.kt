/*
 * Composes a room's chat screen from data and callbacks its caller owns: it reads the room,
 * members, messages and flags, and changes to them leave through callbacks such as onSend or
 * onDeleteMessage. Its own UI state lives in remembered MutableState holders, which are handed to
 * small action classes and to the setter helpers below so they write back into the same holders
 * the composition reads. Picked files are read whole on Dispatchers.IO, then go to the media
 * review or straight out as a file message. Effects beside the layout handle typing start and
 * stop, following new messages through pinRoomToBottom, and watching how near the list is to its
 * end. Dialogs for menus, profiles, viewers, selection and room settings are drawn after the main
 * column, each shown while its state value or parameter is set.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ImageSendRequest
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.data.RoomCallInvitePrefs
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.RoomUserPreview
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.yoyoChatWallpaper
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A room's chat: the header with the room's menu, the timeline of its messages, and the composer
 * with attachments and stickers. The member panel, the profile of a member, the message menu,
 * selection with batch delete and forward, and the media viewers are drawn over it.
 *
 * Pictures and videos go through the media editor: several without captions are sent as one
 * album ([onSendImages]), else each as its own message with its caption ([onSendMediaDrafts]).
 * [onSendImage] is taken for callers that send one picture without the editor.
 */
@Composable
fun RoomChatScreen(
    room: RoomSummary,
    myUserId: Int?,
    myYahooId: String?,
    members: List<RoomMember>,
    messages: List<RoomMessage>,
    contacts: List<ContactBuddy>,
    contactIds: Set<Int>,
    addContactBusy: Boolean,
    addContactError: String?,
    addContactSuccess: Boolean,
    replyTo: RoomMessage?,
    forwardMsg: RoomMessage?,
    onClose: () -> Unit,
    onLeave: () -> Unit,
    onSend: (String) -> Unit,
    onSendImage: (ByteArray, String, String) -> Unit = RoomChatScreenNoOpUpload,
    onSendImages: (List<ImageSendRequest>) -> Unit = RoomChatScreenNoOpSendImages,
    onSendMediaDrafts: (List<ChatMediaDraft>) -> Unit = RoomChatScreenNoOpSendMediaDrafts,
    onReplyTo: (RoomMessage) -> Unit = RoomChatScreenNoOpMessageCallback,
    onCancelReply: () -> Unit = {},
    onDeleteMessage: (RoomMessage, String) -> Unit = RoomChatScreenNoOpMessageStringCallback,
    onDeleteAlbumItem: (RoomMessage, String, String) -> Unit = RoomChatScreenNoOpDeleteAlbumItem,
    onReact: (RoomMessage, String) -> Unit = RoomChatScreenNoOpMessageStringCallback,
    onForward: (RoomMessage) -> Unit = RoomChatScreenNoOpMessageCallback,
    onForwardAlbumItem: (RoomMessage, AlbumItem) -> Unit = RoomChatScreenNoOpForwardAlbumItem,
    onForwardTo: (ContactBuddy) -> Unit = RoomChatScreenNoOpForwardTo,
    onForwardRoomMessagesTo: (List<RoomMessage>, ContactBuddy) -> Unit = RoomChatScreenNoOpForwardMessagesTo,
    onCancelForward: () -> Unit = RoomChatScreenNoOpAction,
    onSaveImage: (AlbumItem) -> Unit = RoomChatScreenNoOpSaveImage,
    onAddContact: (String, String, String) -> Unit = RoomChatScreenNoOpAddContact,
    onClearAddContactState: () -> Unit = RoomChatScreenNoOpAction,
    onDeleteRoom: () -> Unit = RoomChatScreenNoOpAction,
    onKickMember: (Int) -> Unit = RoomChatScreenNoOpIdCallback,
    onSetMemberRole: (Int, String) -> Unit = RoomChatScreenNoOpSetMemberRole,
    onHideFromList: (Boolean) -> Unit = RoomChatScreenNoOpFlagCallback,
    onAddMemberByYahooId: (String) -> Unit = RoomChatScreenNoOpStringCallback,
    onUpdateIcon: (ByteArray, String, String) -> Unit = RoomChatScreenNoOpUpload,
    roomCallPrefs: RoomCallInvitePrefs? = null,
    roomCallPrefsBusy: Boolean = false,
    roomCallPrefsError: String? = null,
    onLoadRoomCallPrefs: (Int) -> Unit = RoomChatScreenNoOpIdCallback,
    onUpdateRoomCallPrefs: (Int, Boolean?, Boolean?) -> Unit = RoomChatScreenNoOpUpdateCallPrefs,
    typingLabel: String? = null,
    onTyping: (Boolean) -> Unit = RoomChatScreenNoOpFlagCallback,
    onOpenMediaGallery: () -> Unit = RoomChatScreenNoOpAction,
    onOpenWallpaper: () -> Unit = RoomChatScreenNoOpAction,
    stickerPacks: List<StickerPackUi> = emptyList(),
    stickerCreating: Boolean = false,
    onSendSticker: (String) -> Unit = RoomChatScreenNoOpStringCallback,
    onCreateSticker: (ByteArray, String, String) -> Unit = RoomChatScreenNoOpUpload,
    onSaveStickerFromMessage: (RoomMessage) -> Unit = RoomChatScreenNoOpMessageCallback,
    onRemoveStickerFromMessage: (RoomMessage) -> Unit = RoomChatScreenNoOpMessageCallback,
    onToggleSticker: (String) -> Unit = RoomChatScreenNoOpStringCallback,
    onDeleteMySticker: (StickerUi) -> Unit = StickerUiEmptyAction,
) {
    // The theme colours used throughout, including danger for destructive entries and accent for
    // the typing label and the open emoji button.
    val yc = LocalYoyoColors.current
    val context = LocalContext.current
    // Tied to this composition; picker coroutines launched in it are cancelled if the screen
    // leaves composition before a read finishes.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The near-bottom distance, 48dp, is turned into pixels once per composition for the probe
    // below; at density 2.75 it is 132 px.
    val nearBottomThresholdPx = with(LocalDensity.current) { 48.dp.roundToPx() }

    // Screen state; the action classes get the MutableState holders and write back into them.
    var input by remember(room.id) { mutableStateOf("") }
    // Unlike input, none of these holders is keyed on room.id; they keep their values for as long
    // as this composable stays in composition.
    val selectionMode = remember { mutableStateOf(false) }
    // Holds message ids; the header counts these ids, while the batch dialogs work on
    // selectedMessages, which maps them back to messages in the current list.
    val selectedIds = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val showBatchDeleteConfirm = remember { mutableStateOf(false) }
    val showBatchForwardPicker = remember { mutableStateOf(false) }
    // A non-null message opens the message menu dialog; every menu action is given this holder so
    // it can clear it.
    val menuMsg = remember { mutableStateOf<RoomMessage?>(null) }
    val profileUser = remember { mutableStateOf<RoomUserPreview?>(null) }
    val showMembers = remember { mutableStateOf(false) }
    val memberMenuId = remember { mutableStateOf<Int?>(null) }
    val addMemberYahooId = remember { mutableStateOf("") }
    val confirmDeleteRoom = remember { mutableStateOf(false) }
    // Set by the row content; the viewer dialog is drawn only while the state's isOpen is true.
    val mediaViewer = remember { mutableStateOf<ChatMediaViewerState?>(null) }
    // A non-null value opens the sticker preview dialog, which clears it on every close path.
    val previewSticker = remember { mutableStateOf<StickerPreviewModel?>(null) }
    val albumActionMsg = remember { mutableStateOf<RoomMessage?>(null) }
    // The album action dialog appears only when both this and albumActionMsg are set.
    val albumActionItem = remember { mutableStateOf<AlbumItemActionTarget?>(null) }
    val pdfViewer = remember { mutableStateOf<PdfViewerRequest?>(null) }
    // Written together with showMediaDraftReview by the pickers and cleared together when the
    // review sends or is dismissed.
    val pendingMediaDrafts = remember { mutableStateOf<List<ChatMediaDraft>>(emptyList()) }
    val showMediaDraftReview = remember { mutableStateOf(false) }
    val showAttachMenu = remember { mutableStateOf(false) }
    // The emoji and sticker panel under the composer; scrolling the timeline closes it.
    val showEmojiPicker = remember { mutableStateOf(false) }
    // Recent emojis, newest first, capped at 24 by the panel's pick handler.
    val recentEmojis = remember { mutableStateListOf<String>() }
    // Plain local flags; these two are never handed to action classes, so only this function's
    // lambdas write them.
    var showRoomMenu by remember { mutableStateOf(false) }
    var showCallPrefs by remember { mutableStateOf(false) }
    // The URI the camera writes into; it is set before a capture starts and read back in the
    // TakePicture result.
    val pendingCameraUri = remember { mutableStateOf<Uri?>(null) }
    // Scroll state: follow new messages while the reader is at the bottom, and always after an
    // own send; programmatic scrolls don't count as the reader moving.
    val stickToBottom = remember { mutableStateOf(true) }
    // Passed to the near-bottom probe and set by pinRoomToBottom for the length of its scroll, so
    // a programmatic scroll is not read as the reader moving.
    val suppressNearBottomWrite = remember { mutableStateOf(false) }
    // Set just before every own send (text, sticker, file, reviewed media) so the next growth of
    // the timeline scrolls down even when the reader has scrolled up; pinRoomToBottom clears it.
    val forceScrollOnOutgoing = remember { mutableStateOf(false) }

    // Shared by the LazyColumn, the auto-scroll effect, the near-bottom probe and pinRoomToBottom.
    val listState = rememberLazyListState()
    // Rebuilt only when the messages list instance changes; its size keys the auto-scroll effect
    // and its items key the lazy rows.
    val timelineItems = remember(messages) { groupMessagesByDay(messages, RoomTimelineCreatedAt) }
    // Lookup from member id to member, used to resolve senders for profiles and timeline rows.
    val membersById = remember(members) { members.associateBy(RoomChatMemberIdSelector) }
    // Owners and admins get the room icon entry and the add-member field and management in the
    // members dialog.
    val canManage = room.isOwner || room.isAdmin
    // Recomputed on every composition from the current messages, so the batch dialogs act only on
    // messages still present.
    val selectedMessages = messages.filter { it.id in selectedIds.value }

    // Each picked URI is read on Dispatchers.IO; unreadable ones are dropped by mapIndexedNotNull
    // while the index still names the rest, so three picks with the second unreadable give two
    // drafts with fallback names media-0.jpg and media-2.jpg and ids ending -0 and -2. The
    // nanoTime in the id keeps drafts from separate picks apart.
    val roomMediaPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        scope.launch {
            val drafts = withContext(Dispatchers.IO) {
                uris.mapIndexedNotNull { index, uri ->
                    readRoomPick(context, uri, "media-$index.jpg", "image/jpeg")?.let { (bytes, name, mime) ->
                        ChatMediaDraft(id = "room-pick-${System.nanoTime()}-$index", bytes = bytes, filename = name, mime = mime, previewUri = uri.toString())
                    }
                }
            }
            // If every read failed, the review is not opened and nothing is sent.
            if (drafts.isNotEmpty()) {
                pendingMediaDrafts.value = drafts
                showMediaDraftReview.value = true
            }
        }
    }
    // Other files go out as they are, without the review.
    val roomFilePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            // A file that cannot be read ends the coroutine without sending and without any
            // message to the user.
            val picked = withContext(Dispatchers.IO) { readRoomPick(context, uri, "file", "application/octet-stream") }
                ?: return@launch
            val (bytes, name, mime) = picked
            // Set before the send so the timeline follows the new file message even if the reader
            // had scrolled up.
            forceScrollOnOutgoing.value = true
            onSendMediaDrafts(listOf(ChatMediaDraft(id = "room-file-${System.nanoTime()}", bytes = bytes, filename = name, mime = mime, previewUri = uri.toString())))
        }
    }
    // Only reachable for owners and admins through the room menu; the three parts of the read are
    // passed in order as bytes, name and MIME type.
    val roomIconPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        scope.launch {
            val picked = withContext(Dispatchers.IO) { readRoomPick(context, uri, "room-icon.jpg", "image/jpeg") }
                ?: return@launch
            onUpdateIcon(picked.first, picked.second, picked.third)
        }
    }
    // The result only tells whether a picture was saved; the target comes from pendingCameraUri,
    // which is cleared first so a failed or cancelled capture leaves nothing behind.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val uri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (saved && uri != null) {
            // The saved picture goes on to takePictureDraft with the draft and review holders, the
            // same ones the gallery picker fills.
            scope.launch { takePictureDraft(context, uri, pendingMediaDrafts, showMediaDraftReview) }
        }
    }
    // Denial does nothing; on a grant the capture starts with the same launcher and URI holder the
    // attach menu's Camera action uses.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) launchCameraCapture(context, takePicture, pendingCameraUri)
    }

    // Typing goes out with the first keystroke and stops a few seconds after the last one, when
    // the field is emptied or sent, and when the room closes.
    val typingSent = remember(room.id) { mutableStateOf(false) }
    // Example: typing "h" starts the effect with typingSent false, so onTyping(true) goes out;
    // each further key within four seconds relaunches the effect and cancels the pending delay
    // without resending; four seconds after the last key onTyping(false) goes out and the flag
    // resets.
    LaunchedEffect(room.id, input) {
        // Blank input, after clearing or sending, stops typing at once, but only if a start was
        // sent.
        if (input.isBlank()) {
            if (typingSent.value) onTyping(false)
            typingSent.value = false
            return@LaunchedEffect
        }
        if (!typingSent.value) {
            onTyping(true)
            typingSent.value = true
        }
        delay(4000)
        onTyping(false)
        typingSent.value = false
    }
    // Leaving composition or switching room sends a stop if a start is still outstanding.
    DisposableEffect(room.id) {
        onDispose { if (typingSent.value) onTyping(false) }
    }
    // Back first leaves selection mode, then closes the emoji panel; with neither active the
    // handler is disabled and back goes to outer handlers.
    BackHandler(enabled = selectionMode.value || showEmojiPicker.value) {
        if (selectionMode.value) {
            exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker)
        } else {
            showEmojiPicker.value = false
        }
    }
    // Opening the room starts at its newest message; later messages follow only while the reader
    // is at the bottom, or after an own send.
    LaunchedEffect(room.id, timelineItems.size) {
        // Runs on opening a room and whenever the number of timeline rows changes; an edit that
        // keeps the count does not re-run it.
        if (stickToBottom.value || forceScrollOnOutgoing.value) {
            pinRoomToBottomIfNotEmpty(timelineItems, listState, suppressNearBottomWrite, stickToBottom, forceScrollOnOutgoing)
        }
    }
    LaunchedEffect(listState) {
        // Keyed on the list state, so the collector runs for the screen's life;
        // distinctUntilChanged passes on only changes of the probe's value, and the collector gets
        // a fresh Ref.BooleanRef as its own memory between values, plus the holders it updates.
        snapshotFlow(NearBottomProbe(listState, nearBottomThresholdPx, suppressNearBottomWrite))
            .distinctUntilChanged()
            .collect(ScrollStateCollector(Ref.BooleanRef(), focusManager, keyboardController, stickToBottom, showEmojiPicker))
    }
    // Prefs are requested each time the call invites dialog opens, not when the screen opens.
    LaunchedEffect(showCallPrefs) {
        if (showCallPrefs) onLoadRoomCallPrefs(room.id)
    }

    Column(Modifier.fillMaxSize().yoyoScreenBackground().imePadding()) {
        // In selection mode this bar replaces the room header entirely.
        if (selectionMode.value) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Cancelling goes through exitSelection, which also gets the batch dialog flags.
                IconButton(onClick = { exitSelection(selectionMode, selectedIds, showBatchDeleteConfirm, showBatchForwardPicker) }) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel selection", tint = yc.textPrimary)
                }
                Text("${selectedIds.value.size} selected", color = yc.textPrimary, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // Forward is enabled only if at least one selected message is not deleted; deleted
                // ones are left out of the forward.
                IconButton(
                    onClick = { setShowBatchForwardPicker(showBatchForwardPicker, true) },
                    enabled = selectedMessages.any { !it.isDeleted },
                ) {
                    Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = "Forward", tint = yc.textPrimary)
                }
                // Delete needs at least one selected message still present in the list.
                IconButton(
                    onClick = { setShowBatchDeleteConfirm(showBatchDeleteConfirm, true) },
                    enabled = selectedMessages.isNotEmpty(),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = "Delete", tint = yc.danger)
                }
            }
        } else {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // onClose goes straight to the caller; selection and open panels are not reset
                // here.
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = yc.textPrimary)
                }
                CallAvatar(room.name, MediaUrl.resolve(room.iconUrl), 36.dp)
                Spacer(Modifier.width(8.dp))
                // Tapping the title area opens the members dialog, as the group icon does.
                Column(
                    Modifier
                        .weight(1f)
                        .clickable { setShowMembers(showMembers, true) },
                ) {
                    // A blank name shows as "Room 12" for room id 12; the line below shows
                    // members.size when the list is non-empty and falls back to room.memberCount
                    // while it is empty.
                    Text(
                        room.name.ifBlank { "Room ${room.id}" },
                        color = yc.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Who is typing takes the place of the member count while it lasts.
                    Text(
                        typingLabel ?: "${members.size.takeIf { it > 0 } ?: room.memberCount} members",
                        color = if (typingLabel != null) yc.accent else yc.textSecondary,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
                IconButton(onClick = { setShowMembers(showMembers, true) }) {
                    Icon(Icons.Default.Group, contentDescription = "Members", tint = yc.textPrimary)
                }
                Box {
                    // The menu is declared in the same Box so it anchors to the overflow button.
                    IconButton(onClick = { showRoomMenu = true }) { RoomChatMoreVertIcon(yc)() }
                    DropdownMenu(expanded = showRoomMenu, onDismissRequest = { showRoomMenu = false }) {
                        // Each navigating entry closes the menu before calling out.
                        DropdownMenuItem(
                            text = { Text("Media, files and links") },
                            onClick = { showRoomMenu = false; onOpenMediaGallery() },
                        )
                        DropdownMenuItem(
                            text = { Text("Wallpaper") },
                            onClick = { showRoomMenu = false; onOpenWallpaper() },
                        )
                        // The icon entry launches the image picker; the upload happens in that
                        // launcher's result.
                        if (canManage) {
                            DropdownMenuItem(
                                text = { Text("Change room icon") },
                                onClick = { showRoomMenu = false; RoomChatPickRoomIcon(roomIconPicker).invoke() },
                            )
                        }
                        DropdownMenuItem(
                            text = { Text("Call invites") },
                            onClick = { showRoomMenu = false; showCallPrefs = true },
                        )
                        // The argument to onHideFromList is the new hidden value: a shown room
                        // passes true. Tapping the row does not close the menu, and the switch
                        // flips once the caller delivers an updated room.
                        DropdownMenuItem(
                            text = { Text("Show in my rooms") },
                            trailingIcon = {
                                Switch(checked = !room.isHidden, onCheckedChange = RoomChatHideRoomToggle(onHideFromList))
                            },
                            onClick = { onHideFromList(!room.isHidden) },
                        )
                        // The owner deletes the room; everyone else can only leave it.
                        if (room.isOwner) {
                            DropdownMenuItem(
                                text = { Text("Delete room", color = yc.danger) },
                                onClick = { showRoomMenu = false; setConfirmDeleteRoom(confirmDeleteRoom, true) },
                            )
                        } else {
                            DropdownMenuItem(
                                text = { Text("Leave room", color = yc.danger) },
                                onClick = { showRoomMenu = false; onLeave() },
                            )
                        }
                    }
                }
            }
        }

        // Takes all the height between header and composer; taps on the timeline background go to
        // DismissKeyboardOnOffset with the focus manager, keyboard controller and emoji flag.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .yoyoChatWallpaper(yc.isDark, ChatWallpaperScope.Room(room.id))
                .pointerInput(Unit) {
                    detectTapGestures(onTap = DismissKeyboardOnOffset(focusManager, keyboardController, showEmojiPicker))
                },
        ) {
            // The empty text sits under the LazyColumn, which is still composed with no rows.
            if (timelineItems.isEmpty()) {
                Text("No messages yet", color = yc.textSecondary, modifier = Modifier.align(Alignment.Center))
            }
            // Built on each composition and captures the holders, so a row can select, open the
            // menu, profile, viewers or a PDF, and react.
            val itemContent = RoomChatScreenItemContent(
                timelineItems, myUserId, myYahooId, selectedIds, selectionMode, showBatchDeleteConfirm,
                showBatchForwardPicker, room, membersById, onClearAddContactState, profileUser, menuMsg, messages,
                mediaViewer, previewSticker, albumActionMsg, albumActionItem, scope, context, pdfViewer, onReact,
            )
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by RoomTimelineItemKey so scroll position and per-row state
                // follow items when rows are inserted; Compose requires these keys to be unique
                // within the list.
                items(timelineItems.size, key = { RoomTimelineItemKey(timelineItems[it]) }) { index ->
                    itemContent(this, index)
                }
            }
        }

        // Shown while the caller holds a reply target; the sender falls back to "Member" and the
        // preview is one ellipsised line.
        if (replyTo != null) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(yc.card)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Reply to ${replyTo.fromName ?: "Member"}", color = yc.accent, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Text(replyTo.previewText(), color = yc.textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // Cancelling is left to the caller, which clears replyTo.
                IconButton(onClick = onCancelReply) {
                    Icon(Icons.Default.Close, contentDescription = "Cancel reply", tint = yc.textSecondary)
                }
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each attach action is given showAttachMenu along with its launcher.
            Box {
                IconButton(onClick = { showAttachMenu.value = true }) {
                    Icon(Icons.Default.Add, contentDescription = "Attach", tint = yc.textPrimary)
                }
                DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                    DropdownMenuItem(
                        text = { Text("Photo or video") },
                        onClick = GalleryPickAction(roomMediaPicker, showAttachMenu),
                    )
                    // The camera entry also gets the context, the permission launcher, the capture
                    // launcher and the URI holder.
                    DropdownMenuItem(
                        text = { Text("Camera") },
                        onClick = CameraPermissionAction(context, cameraPermission, showAttachMenu, takePicture, pendingCameraUri),
                    )
                    DropdownMenuItem(
                        text = { Text("File") },
                        onClick = FilePickAction(roomFilePicker, showAttachMenu),
                    )
                }
            }
            // Focus is cleared and the keyboard hidden on every tap, whether the panel opens or
            // closes.
            IconButton(onClick = {
                focusManager.clearFocus()
                keyboardController?.hide()
                showEmojiPicker.value = !showEmojiPicker.value
            }) {
                Icon(Icons.Default.EmojiEmotions, contentDescription = "Emoji and stickers", tint = if (showEmojiPicker.value) yc.accent else yc.textPrimary)
            }
            // The field grows with its text up to 140dp.
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.weight(1f).heightIn(max = 140.dp),
                placeholder = { Text("Message") },
                colors = fieldColors(),
            )
            // Example: "  hi  " is sent as "hi"; whitespace-only input keeps the button disabled,
            // and clearing input afterwards lets the typing effect send its stop.
            IconButton(
                onClick = {
                    val text = input.trim()
                    if (text.isNotEmpty()) {
                        forceScrollOnOutgoing.value = true
                        onSend(text)
                        input = ""
                    }
                },
                enabled = input.isNotBlank(),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Send", tint = if (input.isNotBlank()) YoyoPurple else yc.textTertiary)
            }
        }

        // Emoji picks append to the input and move the emoji to the front of recents: with [a, b,
        // c], picking b gives [b, a, c]; a new pick with 24 held drops the last. Stickers go out
        // at once and, like a text send, force the next scroll.
        if (showEmojiPicker.value) {
            ChatEmojiStickerPanel(
                recentEmojis = recentEmojis,
                onPickEmoji = { emo ->
                    input += emo
                    recentEmojis.remove(emo)
                    recentEmojis.add(0, emo)
                    if (recentEmojis.size > 24) recentEmojis.removeAt(recentEmojis.lastIndex)
                },
                stickerPacks = stickerPacks,
                stickerCreating = stickerCreating,
                onSendSticker = { url ->
                    forceScrollOnOutgoing.value = true
                    onSendSticker(url)
                },
                onCreateSticker = onCreateSticker,
                onDeleteMySticker = onDeleteMySticker,
            )
        }
    }

    // mine decides which delete entries appear; every action gets menuMsg so it can close the
    // dialog.
    menuMsg.value?.let { msg ->
        val mine = msg.isFromCurrentUser(myUserId, myYahooId)
        AlertDialog(
            onDismissRequest = ClearMenuMsgAction(menuMsg),
            confirmButton = { TextButton(onClick = ClearMenuMsgAction(menuMsg)) { Text("Close") } },
            text = {
                Column {
                    // Deleted messages offer only Select and Delete for me.
                    if (!msg.isDeleted) {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            // Each quick reaction sends through onReact and closes the menu via
                            // RoomReactAction.
                            QUICK_REACTIONS.forEach { emo ->
                                Text(emo, fontSize = 26.sp, modifier = Modifier.clickable(onClick = RoomReactAction(onReact, msg, emo, menuMsg)))
                            }
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        RoomMenuItem("Reply", RoomReplyAction(onReplyTo, msg, menuMsg))
                        // Copy is offered only for plain messages, not images, albums, stickers or
                        // files.
                        if (!msg.isImage && !msg.isAlbum && !msg.isSticker && !msg.isFile) {
                            RoomMenuItem("Copy", CopyTextAction(clipboard, msg, menuMsg))
                        }
                        RoomMenuItem("Forward", ForwardAction(onForward, msg, menuMsg))
                        // Both stickers and images can be saved as stickers; only a sticker can be
                        // removed.
                        if (msg.isSticker || msg.isImage) {
                            RoomMenuItem("Save as sticker", SaveAsStickerAction(onSaveStickerFromMessage, msg, menuMsg))
                        }
                        if (msg.isSticker) {
                            RoomMenuItem("Remove from my stickers", RemoveStickerAction(onRemoveStickerFromMessage, msg, menuMsg))
                        }
                    }
                    // Select is shown for every message, deleted or not.
                    RoomMenuItem("Select", RoomEnterSelectionAction(msg, selectionMode, selectedIds, menuMsg))
                    // Only the sender may delete for everyone; anyone can hide a message for
                    // themselves.
                    if (mine && !msg.isDeleted) {
                        // Both entries call onDeleteMessage; the action class chosen sets the
                        // scope.
                        RoomMenuItem("Delete for me", DeleteForMeAction(onDeleteMessage, msg, menuMsg), yc.danger)
                        RoomMenuItem("Delete for everyone", DeleteForEveryoneAction(onDeleteMessage, msg, menuMsg), yc.danger)
                    } else {
                        RoomMenuItem("Delete for me", DeleteForMeAction(onDeleteMessage, msg, menuMsg), yc.danger)
                    }
                }
            },
        )
    }

    // Read once here, so the check and the callbacks below see the same pair.
    val albumMsg = albumActionMsg.value
    val albumTarget = albumActionItem.value
    if (albumMsg != null && albumTarget != null) {
        // onDismiss clears both holders; the other callbacks act on the captured message and item,
        // and deleting an item passes its id with scope "me" or "everyone".
        AlbumItemActionDialog(
            mine = albumMsg.isFromCurrentUser(myUserId, myYahooId),
            onDismiss = {
                albumActionMsg.value = null
                albumActionItem.value = null
            },
            onReply = { onReplyTo(albumMsg) },
            onForward = { onForwardAlbumItem(albumMsg, albumTarget.item) },
            onSave = { onSaveImage(albumTarget.item) },
            onDeleteMe = { onDeleteAlbumItem(albumMsg, albumTarget.item.id, "me") },
            onDeleteEveryone = { onDeleteAlbumItem(albumMsg, albumTarget.item.id, "everyone") },
        )
    }

    // The viewer gets myUserId, or 0 when unknown, as peerUserId, together with the room id.
    mediaViewer.value?.let { viewer ->
        if (viewer.isOpen) {
            ChatMediaViewerDialog(
                items = viewer.items,
                startIndex = viewer.startIndex,
                peerUserId = myUserId ?: 0,
                roomId = room.id,
                onDismiss = RoomMediaViewerDismiss(mediaViewer),
            )
        }
    }

    // Dismissing clears the request, which removes the dialog.
    pdfViewer.value?.let { request ->
        PdfViewerDialog(request = request, onDismiss = { pdfViewer.value = null })
    }

    // The label follows whether any of the user's packs holds a sticker with this raw URL; the
    // toggle and both close paths clear the preview.
    previewSticker.value?.let { sticker ->
        val mineSticker = stickerPacks.any { pack -> pack.stickers.any { it.url == sticker.rawUrl } }
        AlertDialog(
            onDismissRequest = { previewSticker.value = null },
            confirmButton = {
                TextButton(onClick = {
                    onToggleSticker(sticker.rawUrl)
                    previewSticker.value = null
                }) { Text(if (mineSticker) "Remove from my stickers" else "Add to my stickers") }
            },
            dismissButton = { TextButton(onClick = { previewSticker.value = null }) { Text("Close") } },
            text = {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Emoji stickers draw as 96sp text, others as a 200dp image scaled to fit.
                    if (sticker.emoji != null) {
                        Text(sticker.emoji, fontSize = 96.sp)
                    } else {
                        YoyoAsyncImage(sticker.displayUrl, "Sticker", Modifier.size(200.dp), ContentScale.Fit, null)
                    }
                }
            },
        )
    }

    // Example: three drafts with no captions go as one album through onSendImages; one draft, or
    // three where any has a caption, go through onSendMediaDrafts. Both paths clear the drafts and
    // close the review.
    if (showMediaDraftReview.value && pendingMediaDrafts.value.isNotEmpty()) {
        ChatMediaDraftReview(
            drafts = pendingMediaDrafts.value,
            onUpdateDrafts = { pendingMediaDrafts.value = it },
            onSend = { drafts ->
                forceScrollOnOutgoing.value = true
                if (drafts.size > 1 && drafts.all { it.caption.isBlank() }) {
                    // Several pictures and videos without captions go as one album.
                    onSendImages(drafts.map { ImageSendRequest(it.bytes, it.filename, it.mime, it.previewUri) })
                } else {
                    onSendMediaDrafts(drafts)
                }
                pendingMediaDrafts.value = emptyList()
                showMediaDraftReview.value = false
            },
            onDismiss = {
                pendingMediaDrafts.value = emptyList()
                showMediaDraftReview.value = false
            },
        )
    }

    // Shown while the caller holds forwardMsg; picking a contact only calls onForwardTo, so the
    // dialog closes only once the caller clears forwardMsg.
    if (forwardMsg != null) {
        AlertDialog(
            onDismissRequest = onCancelForward,
            confirmButton = { TextButton(onClick = onCancelForward) { Text("Cancel") } },
            title = { Text("Forward to") },
            text = {
                if (contacts.isEmpty()) {
                    Text("No contacts yet", color = yc.textSecondary)
                } else {
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        // Contacts are keyed by id, which must be unique in the list.
                        items(contacts, key = { it.id }) { c ->
                            Text(
                                c.displayName,
                                color = yc.textPrimary,
                                modifier = Modifier.fillMaxWidth().clickable { onForwardTo(c) }.padding(12.dp),
                            )
                        }
                    }
                }
            },
        )
    }

    // The title and the payload both count only messages not deleted, so selecting four with one
    // deleted forwards three.
    if (showBatchForwardPicker.value) {
        AlertDialog(
            onDismissRequest = { setShowBatchForwardPicker(showBatchForwardPicker, false) },
            confirmButton = { TextButton(onClick = { setShowBatchForwardPicker(showBatchForwardPicker, false) }) { Text("Cancel") } },
            title = { Text("Forward ${selectedMessages.count { !it.isDeleted }} messages to") },
            text = {
                LazyColumn(
                    Modifier.heightIn(max = 360.dp),
                    content = SelectableContactsBuilder(
                        contacts,
                        onForwardRoomMessagesTo,
                        selectedMessages.filter { !it.isDeleted },
                        showBatchForwardPicker,
                        selectionMode,
                        selectedIds,
                        showBatchDeleteConfirm,
                    ),
                )
            },
        )
    }

    if (showBatchDeleteConfirm.value) {
        // Deleting for everyone is offered only when every selected message is the user's own.
        val allMine = selectedMessages.isNotEmpty() && selectedMessages.all { it.isFromCurrentUser(myUserId, myYahooId) }
        // The title counts every selected message, deleted ones included.
        AlertDialog(
            onDismissRequest = { setShowBatchDeleteConfirm(showBatchDeleteConfirm, false) },
            title = { Text("Delete ${selectedMessages.size} messages?") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // RoomChatBatchDeleteForEveryone sends "me" for messages already deleted and
                    // "everyone" for the rest, then closes and leaves selection.
                    if (allMine) {
                        TextButton(
                            onClick = RoomChatBatchDeleteForEveryone(selectedMessages, onDeleteMessage, showBatchDeleteConfirm, selectionMode, selectedIds, showBatchForwardPicker),
                        ) { Text("Delete for everyone", color = yc.danger) }
                    }
                    // Delete for me is offered whoever sent the selected messages.
                    TextButton(
                        onClick = RoomChatBatchDeleteForMe(selectedMessages, onDeleteMessage, showBatchDeleteConfirm, selectionMode, selectedIds, showBatchForwardPicker),
                    ) { Text("Delete for me", color = yc.danger) }
                    TextButton(onClick = { setShowBatchDeleteConfirm(showBatchDeleteConfirm, false) }) { Text("Cancel") }
                }
            },
        )
    }

    // Every close path goes through RoomChatResetMemberDialogs, which gets the members flag, the
    // member menu id and the add-member field.
    if (showMembers.value) {
        Dialog(onDismissRequest = RoomChatResetMemberDialogs(showMembers, memberMenuId, addMemberYahooId)) {
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(yc.surfaceElevated)
                    .padding(16.dp),
            ) {
                Text("Members (${members.size})", color = yc.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (canManage) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The change handler is remembered once; it writes into addMemberYahooId,
                        // which is itself remembered, so the same holder stays valid.
                        OutlinedTextField(
                            value = addMemberYahooId.value,
                            onValueChange = remember { RoomChatAddMemberInput(addMemberYahooId) },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("Add by Yahoo ID") },
                            singleLine = true,
                            colors = fieldColors(),
                        )
                        // Add is enabled while the field has non-blank text.
                        TextButton(
                            onClick = RoomChatAddMemberSubmit(onAddMemberByYahooId, addMemberYahooId),
                            enabled = addMemberYahooId.value.isNotBlank(),
                        ) { Text("Add") }
                    }
                }
                // The builder gets canManage and both management callbacks, plus profileUser and
                // showMembers for opening a member's profile.
                LazyColumn(
                    Modifier.heightIn(max = 420.dp),
                    content = MemberItemsBuilder(
                        members, myUserId, canManage, room, onClearAddContactState, showMembers, profileUser, yc,
                        memberMenuId, onSetMemberRole, onKickMember,
                    ),
                )
                TextButton(
                    onClick = RoomChatResetMemberDialogs(showMembers, memberMenuId, addMemberYahooId),
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Close") }
            }
        }
    }

    // dismiss clears the profile and the add-contact state together, so the next profile doesn't
    // show the last one's result.
    profileUser.value?.let { user ->
        val dismiss = {
            setProfileUser(profileUser, null)
            onClearAddContactState()
        }
        // Contact status comes from contactIds, not from the contacts list.
        val isContact = user.id in contactIds
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                // Members who are not yet contacts can be added from here.
                if (user.id != myUserId && !isContact && !addContactSuccess) {
                    // The request passes the member's Yahoo ID, "Friends" and an empty string; the
                    // button shows a spinner and is disabled while addContactBusy.
                    Button(
                        onClick = { onAddContact(user.yahooId, "Friends", "") },
                        enabled = !addContactBusy,
                        colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
                    ) {
                        if (addContactBusy) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        } else {
                            Text("Add contact")
                        }
                    }
                }
            },
            dismissButton = { TextButton(onClick = dismiss) { Text("Close") } },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    CallAvatar(user.displayName, user.avatarUrl, 72.dp)
                    Spacer(Modifier.height(8.dp))
                    Text(user.displayName, color = yc.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text("@${user.yahooId}", color = yc.textSecondary, fontSize = 13.sp)
                    // Status order: an existing contact, then a sent request, then an error; with
                    // none of them, nothing shows.
                    when {
                        isContact -> Text("In your contacts", color = yc.textSecondary, fontSize = 12.sp)
                        addContactSuccess -> Text("Contact request sent", color = yc.success, fontSize = 12.sp)
                        addContactError != null -> Text(addContactError, color = yc.danger, fontSize = 12.sp)
                    }
                }
            },
        )
    }

    // Confirming calls onDeleteRoom through RoomChatConfirmDeleteRoom, with the same holder the
    // cancel path clears.
    if (confirmDeleteRoom.value) {
        AlertDialog(
            onDismissRequest = RoomChatCancelDeleteRoomConfirm(confirmDeleteRoom),
            title = { Text("Delete ${room.name}?") },
            text = { Text("The room and its messages are deleted for all its members.") },
            confirmButton = {
                TextButton(onClick = RoomChatConfirmDeleteRoom(onDeleteRoom, confirmDeleteRoom)) { Text("Delete", color = yc.danger) }
            },
            dismissButton = { TextButton(onClick = RoomChatCancelDeleteRoomConfirm(confirmDeleteRoom)) { Text("Cancel") } },
        )
    }

    if (showCallPrefs) {
        // Until the prefs arrive, a default RoomCallInvitePrefs drives the switches.
        val prefs = roomCallPrefs ?: RoomCallInvitePrefs()
        AlertDialog(
            onDismissRequest = { showCallPrefs = false },
            confirmButton = { TextButton(onClick = { showCallPrefs = false }) { Text("Done") } },
            title = { Text("Call invites") },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Show call invites from this room", color = yc.textPrimary, modifier = Modifier.weight(1f))
                        // Both switches are disabled while an update is in flight; the silent one
                        // also needs invites enabled.
                        Switch(
                            checked = prefs.callInvitesEnabled,
                            onCheckedChange = RoomChatCallInvitePrefsVisible(onUpdateRoomCallPrefs, room),
                            enabled = !roomCallPrefsBusy,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Silent invites", color = yc.textPrimary, modifier = Modifier.weight(1f))
                        Switch(
                            checked = prefs.callInvitesSilent,
                            onCheckedChange = RoomChatCallInvitePrefsOther(onUpdateRoomCallPrefs, room),
                            enabled = !roomCallPrefsBusy && prefs.callInvitesEnabled,
                        )
                    }
                    // Errors reported by the caller show under the switches.
                    if (roomCallPrefsError != null) {
                        Text(roomCallPrefsError, color = yc.danger, fontSize = 12.sp)
                    }
                }
            },
        )
    }
}

/** One line of the message menu. */
@Composable
private fun RoomMenuItem(label: String, onClick: () -> Unit, color: Color = LocalYoyoColors.current.textPrimary) {
    // Padding comes after clickable, so the whole padded row is the tap target.
    Text(
        label,
        color = color,
        fontSize = 15.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
    )
}

/** Reads a picked file whole: (bytes, file name, MIME type), or null when it cannot be opened. */
private fun readRoomPick(context: Context, uri: Uri, fallbackName: String, fallbackMime: String): Triple<ByteArray, String, String>? {
    // Any exception opening or reading the stream, or a null stream, returns null; the whole file
    // is held in memory.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: return null
    // The provider's MIME type, else the caller's fallback.
    val mime = context.contentResolver.getType(uri) ?: fallbackMime
    // The name is the URI's last path segment, cut after any '/', not a display name from the
    // provider; only a URI without path segments uses fallbackName.
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: fallbackName
    return Triple(bytes, name, mime)
}

// The screen's state writers and readers, as its action classes call them.

internal fun setMemberMenuId(memberMenuId: MutableState<Int?>, value: Int?) { memberMenuId.value = value }

internal fun setAddMemberYahooId(addMemberYahooId: MutableState<String>, value: String) { addMemberYahooId.value = value }

internal fun getAddMemberYahooId(addMemberYahooId: MutableState<String>): String = addMemberYahooId.value

internal fun setConfirmDeleteRoom(confirmDeleteRoom: MutableState<Boolean>, value: Boolean) { confirmDeleteRoom.value = value }

internal fun setShowMembers(showMembers: MutableState<Boolean>, value: Boolean) { showMembers.value = value }

internal fun setProfileUser(profileUser: MutableState<RoomUserPreview?>, value: RoomUserPreview?) { profileUser.value = value }

/**
 * Shows the profile of a message's sender, as the members list knows them (the message's own
 * sender fields when they are not in it). The user's own messages open nothing.
 */
internal fun openProfile(
    myUserId: Int?,
    myYahooId: String?,
    membersById: Map<Int, RoomMember>,
    onClearAddContactState: () -> Unit,
    profileUser: MutableState<RoomUserPreview?>,
    msg: RoomMessage,
) {
    // For the user's own message this returns before onClearAddContactState, so nothing is reset.
    if (msg.isFromCurrentUser(myUserId, myYahooId)) return
    // Example: a sender not in members, with fromName null and fromYahooId "kit", gives yahooId
    // "kit" and displayName "kit"; with neither field, "" and "Member".
    val member = membersById[msg.fromId]
    // Cleared before setting the new profile, so a previous add-contact result doesn't carry over.
    onClearAddContactState()
    setProfileUser(
        profileUser,
        RoomUserPreview(
            id = msg.fromId,
            yahooId = member?.yahooId ?: msg.fromYahooId.orEmpty(),
            displayName = member?.displayName ?: msg.fromName ?: msg.fromYahooId ?: "Member",
            avatarUrl = member?.resolvedAvatarUrl(),
        ),
    )
}

/**
 * Scrolls the room's timeline to its newest message and marks it as followed. [force] pins even
 * when the reader has scrolled up and no own message was sent. The near-bottom flag is not
 * written while the list moves by itself.
 */
internal suspend fun pinRoomToBottom(
    listState: LazyListState,
    suppressNearBottomWrite: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    forceScrollOnOutgoing: MutableState<Boolean>,
    force: Boolean,
) {
    // Example: with the reader scrolled up (stickToBottom false) and no own send pending, this
    // returns at once unless force is true.
    if (!force && !stickToBottom.value && !forceScrollOnOutgoing.value) return
    // The finally block resets the flag even when the coroutine is cancelled during the frame wait
    // or the scroll.
    suppressNearBottomWrite.value = true
    try {
        // One frame first, so the list has laid out the items that called for the pin and the end
        // it scrolls to is theirs.
        withFrameNanos { }
        listState.scrollToBottomEnd()
        // Only after a completed scroll is the list marked as followed and the pending own-send
        // flag cleared.
        stickToBottom.value = true
        forceScrollOnOutgoing.value = false
    } finally {
        suppressNearBottomWrite.value = false
    }
}
