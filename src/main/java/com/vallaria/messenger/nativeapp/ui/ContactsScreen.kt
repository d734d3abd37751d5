/*
 * Builds the Chats tab and the dialogs it opens, plus two helpers for reading picked files.
 * ContactsScreen keeps screen-local state: the query, dialog flags, the contact being muted or
 * acted on, and the pending story audience. It recomputes the filtered lists from contacts on
 * every composition and passes them to ContactsListBuilder, which runs inside the LazyColumn after
 * the archive header and message-search rows. Each dialog is composed after the column only while
 * its flag or target is set, and the callbacks it receives clear that flag. Picked files go
 * through readPicked, which loads them whole before any upload callback runs; videoDurationMs
 * supplies the length a video story needs.
 */
package com.vallaria.messenger.nativeapp.ui

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurple
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoScreenBackground
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.launch

/** Availability keys offered in the header menu, with their labels. */
private val availabilityOptions = listOf(
    "available" to "Available",
    "busy" to "Busy",
    "away" to "Away",
    "invisible" to "Invisible",
    "offline" to "Offline",
)

/** Mute lengths offered for a chat; null mutes until unmuted. */
internal val muteDurations = listOf(
    "1 hour" to 3_600_000L,
    "8 hours" to 28_800_000L,
    "1 week" to 604_800_000L,
    "Until I unmute" to null,
)

/**
 * The "Chats" tab: the user's chats (pinned first, archived apart) under the stories strip, with
 * search over names and messages. From here the user adds contacts (directory search, deep-link
 * prefill, Yahoo import), starts a message, a call or an attachment to a contact, organizes the
 * list (order, groups, deleting chats), sets availability, answers the latest friend invite, and
 * runs the encryption checks.
 *
 * Per-chat settings default to [onSetChatSettings] (contact, pinned, muted, archived, mute length
 * in ms), so a caller may pass that one or the single actions. A story reply is handed to
 * [onSendStoryReply] with the story author's id.
 */
@Composable
fun ContactsScreen(
    user: YoyoUser?,
    contacts: List<ContactListItem>,
    authenticated: Boolean,
    onAddContact: (String, String, String) -> Unit,
    stories: List<StoryFeed> = emptyList(),
    status: String = "",
    socket: SocketService? = null,
    callLog: List<CallLogItem> = emptyList(),
    addContactBusy: Boolean = false,
    addContactError: String? = null,
    addContactSuccess: Boolean = false,
    pendingAddContactYahooId: String? = null,
    onOpenChat: (ContactBuddy) -> Unit = ContactsScreenNoOpContactAction,
    onOpenMessage: (ContactBuddy, Int) -> Unit = { _, _ -> },
    onSearchMessages: (String, (List<ChatMessage>) -> Unit) -> Unit = { _, _ -> },
    onSendMessage: (ContactBuddy, String) -> Unit = ContactsScreenNoOpSendMessage,
    onSearchDirectory: (String, (List<ContactBuddy>) -> Unit) -> Unit = { _, _ -> },
    onRemoveContact: (ContactBuddy) -> Unit = ContactsScreenNoOpContactAction,
    onImportYahooContacts: (List<String>) -> Unit = {},
    onSetChatSettings: (ContactBuddy, Boolean?, Boolean?, Boolean?, Long?) -> Unit = { _, _, _, _, _ -> },
    onTogglePin: (ContactBuddy) -> Unit = { onSetChatSettings(it, it.pinned != true, null, null, null) },
    onMute: (ContactBuddy, Long?) -> Unit = { buddy, ms -> onSetChatSettings(buddy, null, true, null, ms) },
    onUnmute: (ContactBuddy) -> Unit = { onSetChatSettings(it, null, false, null, null) },
    onToggleArchive: (ContactBuddy) -> Unit = { onSetChatSettings(it, null, null, it.archived != true, null) },
    onUnfriend: (ContactBuddy) -> Unit = onRemoveContact,
    onBlock: (ContactBuddy) -> Unit = ContactsScreenNoOpContactAction,
    onUnblock: (ContactBuddy) -> Unit = ContactsScreenNoOpContactAction,
    onCreateGroup: (String, List<Int>) -> Unit = { _, _ -> },
    onDeleteChats: (List<ContactBuddy>) -> Unit = {},
    onAvailabilityChange: (String, String) -> Unit = { _, _ -> },
    onConsumePendingAddContact: () -> Unit = {},
    onDismissAddContactFeedback: () -> Unit = {},
    onStartCallTo: (ContactBuddy, CallKind) -> Unit = { _, _ -> },
    onAttachMediaGallery: (ContactBuddy, ByteArray, String, String) -> Unit = { _, _, _, _ -> },
    onAttachMediaCamera: (ContactBuddy, ByteArray, String, String) -> Unit = { _, _, _, _ -> },
    onAttachDocument: (ContactBuddy, ByteArray, String, String) -> Unit = { _, _, _, _ -> },
    onAttachAudio: (ContactBuddy, ByteArray, String, String) -> Unit = { _, _, _, _ -> },
    onAttachContact: (ContactBuddy, ContactBuddy) -> Unit = { _, _ -> },
    onVerifyKeys: () -> Unit = {},
    onSelfTest: () -> Unit = {},
    onCreateTextStory: (String, String, List<Int>, StoryMusicSelection?) -> Unit = { _, _, _, _ -> },
    onCreateImageStory: (ByteArray, String, String, String, String, List<Int>, StoryMusicSelection?) -> Unit =
        { _, _, _, _, _, _, _ -> },
    onCreateVideoStory: (ByteArray, String, String, String, Long, String, List<Int>, StoryMusicSelection?) -> Unit =
        { _, _, _, _, _, _, _, _ -> },
    onUpdateStoryPrivacy: (Int, String, List<Int>) -> Unit = { _, _, _ -> },
    onSendStoryReply: (Int, String) -> Unit = { _, _ -> },
    onOpenDirect: (ContactBuddy) -> Unit = ContactsScreenNoOpContactAction,
    onMarkStorySeen: (Int) -> Unit = {},
    onFinishStoryViewing: () -> Unit = {},
    onDeleteStory: (Int) -> Unit = {},
) {
    val yc = LocalYoyoColors.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // collectAsState runs only when a socket is given. With no socket the value stays null and the
    // header relies on status alone.
    val socketStatus = socket?.statusLabel?.collectAsState()?.value

    // These three are kept as MutableState objects rather than delegated vars. They are passed as
    // holders to ContactsListBuilder or captured by the clear action, and those write them
    // directly.
    val query = remember { mutableStateOf("") }
    val showArchived = remember { mutableStateOf(false) }
    val muteTarget = remember { mutableStateOf<ContactBuddy?>(null) }
    // Server search results for the current query. Every edit of the query empties this list, so
    // hits from an older query never show under a new one.
    var messageHits by remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    var showAddContact by remember { mutableStateOf(false) }
    var addContactPrefill by remember { mutableStateOf("") }
    // A non-null value shows ContactActionsDialog for that contact. Only the new-message picker
    // sets it, and the dialog's dismiss clears it.
    var actionsFor by remember { mutableStateOf<ContactBuddy?>(null) }
    var showNewMessage by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    var showOrganize by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var statusMenuOpen by remember { mutableStateOf(false) }

    // Story state shared by the strip, the composer and the viewer.
    val showStoryComposer = remember { mutableStateOf(false) }
    // Launcher callbacks receive only the picked URIs, so the audience chosen before a launch is
    // parked here and read when the result arrives. "contacts" is the starting value.
    val pendingStoryPrivacy = remember { mutableStateOf("contacts") }
    val pendingStoryAudienceIds = remember { mutableStateOf<List<Int>>(emptyList()) }
    // The index into stories of the feed to open in the viewer; null keeps the viewer closed.
    val selectedStoryFeedIndex = remember { mutableStateOf<Int?>(null) }
    // Each picked photo is published as its own story with the pending privacy and audience.
    val storyImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch {
            // URIs are handled in order, one story each. An unreadable file is skipped and the
            // loop moves on.
            for (uri in uris) {
                val (bytes, name, mime) = readPicked(context, uri, "story.jpg", "image/jpeg") ?: continue
                // A non-image type is skipped without notice. Because readPicked falls back to
                // "image/jpeg", a file whose type the resolver does not report still passes this
                // check.
                if (!mime.startsWith("image/")) continue
                // The caption is empty and no music is attached. Privacy and audience are read
                // here, when the result arrives, not when the picker was opened.
                onCreateImageStory(bytes, name, mime, "", pendingStoryPrivacy.value, pendingStoryAudienceIds.value, null)
            }
        }
    }
    // GetContent yields null when the user cancels, and then nothing is published.
    val storyVideoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            val (bytes, name, mime) = readPicked(context, uri, "story.mp4", "video/mp4") ?: return@launch
            // Without a readable duration nothing is published, and the bytes already read are
            // dropped.
            val durationMs = videoDurationMs(context, uri) ?: return@launch
            onCreateVideoStory(bytes, name, mime, "", durationMs, pendingStoryPrivacy.value, pendingStoryAudienceIds.value, null)
        }
    }

    // A profile link opened from outside prefills the add-contact dialog once; the id is then
    // handed back as consumed.
    LaunchedEffect(pendingAddContactYahooId) {
        // The effect reruns only when the id changes, so receiving the same id again after it was
        // consumed does not reopen the dialog. A null or blank id does nothing.
        val pending = pendingAddContactYahooId
        if (!pending.isNullOrBlank()) {
            addContactPrefill = pending
            showAddContact = true
            onConsumePendingAddContact()
        }
    }

    // Trimmed and lowercased once per composition; an empty result means no filtering at all.
    val normalizedSearch = query.value.trim().lowercase()
    // A case-insensitive substring match on either the display name or yahooId. For example, "ook"
    // matches "Book Club".
    val matches: (ContactListItem) -> Boolean = {
        normalizedSearch.isEmpty() ||
            it.buddy.displayName.lowercase().contains(normalizedSearch) ||
            it.buddy.yahooId.lowercase().contains(normalizedSearch)
    }
    // A null archived value counts as active, so each contact lands in exactly one of the two
    // lists.
    val activeItems = contacts.filter { it.buddy.archived != true }
    val archivedItems = contacts.filter { it.buddy.archived == true }
    val filteredArchivedItems = archivedItems.filter(matches)
    // The archive view filters the archived list by the search, and the active view filters active
    // chats the same way. Only the chosen list goes to the builder as shown.
    val shown = if (showArchived.value) filteredArchivedItems else activeItems.filter(matches)
    // All contacts, archived and blocked included; each dialog below applies its own filter.
    val buddies = contacts.map { it.buddy }
    // Counts only incoming calls (mine is false) whose outcome is "missed" in any letter case.
    // Missed outgoing calls are not counted.
    val missedCalls = callLog.count { !it.mine && it.meta.outcome.equals("missed", ignoreCase = true) }

    // Rebuilt on every composition with the current lists, then invoked as listBuilder(this)
    // inside the LazyColumn. Story rings get onMarkStorySeen as their open callback.
    val listBuilder = ContactsListBuilder(
        archivedItems = archivedItems,
        normalizedSearch = normalizedSearch,
        shown = shown,
        showArchived = showArchived,
        user = user,
        stories = stories,
        showStoryComposer = showStoryComposer,
        storyImagePicker = storyImagePicker,
        pendingStoryPrivacy = pendingStoryPrivacy,
        pendingStoryAudienceIds = pendingStoryAudienceIds,
        onOpenStory = onMarkStorySeen,
        selectedStoryFeedIndex = selectedStoryFeedIndex,
        filteredArchivedItems = filteredArchivedItems,
        yc = yc,
        onOpenChat = onOpenChat,
        onTogglePin = onTogglePin,
        onUnmute = onUnmute,
        onToggleArchive = onToggleArchive,
        onUnfriend = onUnfriend,
        onBlock = onBlock,
        onUnblock = onUnblock,
        muteTarget = muteTarget,
    )

    Column(Modifier.fillMaxSize().yoyoScreenBackground()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 12.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Chats", color = yc.textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // Null parts are dropped and the rest joined with " · ". status wins over the
                // socket label unless it is blank. The call count is pluralized: 1 gives "1 missed
                // call" and 2 gives "2 missed calls". If every part is missing, the line is not
                // drawn.
                val statusLine = listOfNotNull(
                    user?.displayName,
                    status.ifBlank { socketStatus.orEmpty() }.takeIf { it.isNotBlank() },
                    if (missedCalls > 0) "$missedCalls missed call${if (missedCalls == 1) "" else "s"}" else null,
                ).joinToString(" · ")
                if (statusLine.isNotEmpty()) {
                    Text(statusLine, color = yc.textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            Box {
                // The button shows the label whose key equals the user's status in lower case; an
                // unknown or missing status shows "Status".
                TextButton(onClick = { statusMenuOpen = true }) {
                    Text(
                        availabilityOptions.firstOrNull { it.first == user?.status?.lowercase() }?.second ?: "Status",
                        color = YoyoPurpleSoft,
                    )
                }
                DropdownMenu(expanded = statusMenuOpen, onDismissRequest = { statusMenuOpen = false }) {
                    // Each choice sends the new key together with the current statusMessage, so
                    // changing availability keeps the message. The menu closes first.
                    availabilityOptions.forEach { (key, label) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                statusMenuOpen = false
                                onAvailabilityChange(key, user?.statusMessage.orEmpty())
                            },
                        )
                    }
                }
            }
            IconButton(onClick = { showNewMessage = true }) {
                Icon(Icons.Default.Edit, contentDescription = "New message", tint = yc.textPrimary)
            }
            // Opening the dialog by hand clears any earlier prefill, so only the deep-link path
            // starts with a filled yahooId.
            IconButton(onClick = {
                addContactPrefill = ""
                showAddContact = true
            }) {
                Icon(Icons.Default.PersonAdd, contentDescription = "Add contact", tint = yc.textPrimary)
            }
            Box {
                IconButton(onClick = { menuOpen = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More", tint = yc.textPrimary)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Two entries only raise dialog flags, and the other two call the caller's
                    // encryption callbacks. Either way the menu is closed before the action runs.
                    listOf(
                        "Import Yahoo contacts" to { showImport = true },
                        "Organize chats" to { showOrganize = true },
                        "Verify encryption keys" to onVerifyKeys,
                        "Encryption self-test" to onSelfTest,
                    ).forEach { (label, action) ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                menuOpen = false
                                action()
                            },
                        )
                    }
                }
            }
        }
        // Shown above the search field for as long as authenticated is false.
        if (!authenticated) {
            Text(
                "Connecting…",
                color = Color(0xFFFFB74D),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
        // The field keeps the raw text, and filtering uses its normalized form. Each edit also
        // drops the message hits.
        OutlinedTextField(
            value = query.value,
            onValueChange = {
                query.value = it
                messageHits = emptyList()
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
            placeholder = { Text("Search chats") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Default.Search, null, tint = yc.textSecondary) },
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    IconButton(
                        onClick = remember {
                            // remember with no keys works here because both writes go to state
                            // holders that are created once, so the stored action keeps writing to
                            // live state across recompositions.
                            ChatListSearchBarClearAction { text ->
                                query.value = text
                                messageHits = emptyList()
                            }
                        },
                    ) { ChatListSearchBarClearIcon(yc)() }
                }
            },
            colors = fieldColors(),
        )
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The back header exists only in the archive view, and its button returns to the
            // active list.
            if (showArchived.value) {
                item(key = "archived-header") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { showArchived.value = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = yc.textPrimary)
                        }
                        Text("Archived chats", color = yc.textPrimary, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            if (normalizedSearch.isNotEmpty()) {
                item(key = "search-messages") {
                    // The result callback compares the current query with the one searched. If the
                    // user searches "hi" and then types "hiya" before results arrive, the "hi"
                    // results are dropped.
                    TextButton(onClick = {
                        val q = query.value.trim()
                        onSearchMessages(q) { found -> if (query.value.trim() == q) messageHits = found }
                    }) { Text("Search messages for “${query.value.trim()}”") }
                }
                // Keys are "hit-" plus the message id, so the same message may not appear twice
                // among the hits.
                items(messageHits, key = { "hit-${it.id}" }) { msg ->
                    val peerId = if (msg.fromId == user?.id) msg.toId else msg.fromId
                    // A hit whose peer is not among the contacts renders nothing.
                    val peer = buddies.firstOrNull { it.id == peerId } ?: return@items
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(yc.card)
                            .clickable { onOpenMessage(peer, msg.id) }
                            .padding(10.dp),
                    ) {
                        Text(peer.displayName, color = yc.textPrimary, fontWeight = FontWeight.SemiBold)
                        Text(msg.previewText(), color = yc.textSecondary, fontSize = 13.sp, maxLines = 2)
                    }
                }
            }
            // Appended after the header and search rows, so those always come first in the list.
            listBuilder(this)
        }
    }

    muteTarget.value?.let { target ->
        AlertDialog(
            onDismissRequest = { muteTarget.value = null },
            confirmButton = { TextButton(onClick = { muteTarget.value = null }) { Text("Cancel") } },
            title = { Text("Mute ${target.displayName}") },
            text = {
                Column {
                    muteDurations.forEach { (label, ms) ->
                        Text(
                            label,
                            color = yc.textPrimary,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    muteTarget.value = null
                                    onMute(target, ms)
                                }
                                .padding(vertical = 12.dp),
                        )
                    }
                }
            },
        )
    }

    // Closing clears the flag and also asks the caller to drop the busy, error and success
    // feedback, so the next open starts clean.
    if (showAddContact) {
        AddContactDialog(
            prefill = addContactPrefill,
            busy = addContactBusy,
            error = addContactError,
            success = addContactSuccess,
            onAdd = onAddContact,
            onSearchDirectory = onSearchDirectory,
            onClose = {
                showAddContact = false
                onDismissAddContactFeedback()
            },
        )
    }

    if (showNewMessage) {
        // Contacts blocked in either direction are left out. Picking closes the picker and opens
        // the actions dialog for that contact.
        ContactPickerDialog(
            title = "New message",
            contacts = buddies.filter { !it.isBlockedEitherWay() },
            onPick = {
                showNewMessage = false
                actionsFor = it
            },
            onDismiss = { showNewMessage = false },
        )
    }

    // Shown for as long as actionsFor holds a contact. The list used for sending a contact card
    // leaves out the recipient and anyone blocked either way.
    actionsFor?.let { buddy ->
        ContactActionsDialog(
            buddy = buddy,
            contacts = buddies.filter { it.id != buddy.id && !it.isBlockedEitherWay() },
            onSend = onSendMessage,
            onCall = onStartCallTo,
            onAttachMediaGallery = onAttachMediaGallery,
            onAttachMediaCamera = onAttachMediaCamera,
            onAttachDocument = onAttachDocument,
            onAttachAudio = onAttachAudio,
            onAttachContact = onAttachContact,
            onDismiss = { actionsFor = null },
        )
    }

    if (showImport) {
        // The dialog is closed before the parsed ids are passed on.
        ImportYahooContactsDialog(
            onImport = {
                showImport = false
                onImportYahooContacts(it)
            },
            onDismiss = { showImport = false },
        )
    }

    if (showOrganize) {
        // Only active chats are offered, so archived chats cannot be grouped or deleted here.
        OrganizeChatsDialog(
            contacts = activeItems.map { it.buddy },
            onCreateGroup = onCreateGroup,
            onDeleteChats = onDeleteChats,
            onDismiss = { showOrganize = false },
        )
    }

    // The composer keeps the chosen audience as pending for the photo or video picker it starts.
    if (showStoryComposer.value) {
        // Only contacts with blocked == true are left out here, unlike the either-way check used
        // for messages. Text is trimmed before publishing. The music selection each callback
        // receives is ignored, and null is passed instead. The pickers store the chosen audience
        // before launching.
        StoryComposerDialog(
            contacts = buddies.filter { it.blocked != true },
            onPublishText = { text, privacy, audienceIds, _ ->
                showStoryComposer.value = false
                onCreateTextStory(text.trim(), privacy, audienceIds, null)
            },
            onPickImages = { privacy, audienceIds, _ ->
                pendingStoryPrivacy.value = privacy
                pendingStoryAudienceIds.value = audienceIds
                showStoryComposer.value = false
                storyImagePicker.launch("image/*")
            },
            onPickVideo = { privacy, audienceIds, _ ->
                pendingStoryPrivacy.value = privacy
                pendingStoryAudienceIds.value = audienceIds
                showStoryComposer.value = false
                storyVideoPicker.launch("video/*")
            },
            onDismiss = { showStoryComposer.value = false },
        )
    }

    // A refresh can shrink the feed list while a feed is open; an index past the end closes it.
    val feedIndex = selectedStoryFeedIndex.value?.takeIf { it in stories.indices }
    if (feedIndex != null) {
        // The viewer gets the whole feed list and a start index already checked to be in range.
        // Its dismiss clears the index and tells the caller that viewing has ended.
        StoryViewerDialog(
            feed = stories,
            initialIndex = feedIndex,
            currentUserId = user?.id,
            contacts = buddies,
            onDismiss = {
                selectedStoryFeedIndex.value = null
                onFinishStoryViewing()
            },
            onDelete = onDeleteStory,
            onMarkViewed = onMarkStorySeen,
            onReply = onSendStoryReply,
            onOpenDirect = onOpenDirect,
            onUpdatePrivacy = onUpdateStoryPrivacy,
        )
    }
}

/** Reads a picked file whole: (bytes, file name, MIME type), or null when it cannot be opened. */
internal fun readPicked(context: Context, uri: Uri, fallbackName: String, fallbackMime: String): Triple<ByteArray, String, String>? {
    // Returns null when the resolver gives no stream. Otherwise the whole file is held in memory
    // at once, however large it is.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    // The type comes from the resolver, or the caller's fallback when it reports none.
    val mime = context.contentResolver.getType(uri) ?: fallbackMime
    // The last segment can itself hold a path. A URI ending in primary%3ADCIM%2Fa.jpg decodes to
    // primary:DCIM/a.jpg, and the part after the last '/' gives a.jpg. A URI with no segment gets
    // the fallback name.
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: fallbackName
    return Triple(bytes, name, mime)
}

/** A video's length in ms, or null when the file has none that can be read. */
private fun videoDurationMs(context: Context, uri: Uri): Long? {
    // Any failure gives null, from a source that cannot be opened to duration metadata that is
    // missing or not a number.
    val retriever = MediaMetadataRetriever()
    return try {
        retriever.setDataSource(context, uri)
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    } catch (_: Exception) {
        null
    } finally {
        // Release is always attempted, and a failure while releasing is swallowed so it cannot
        // replace the result.
        runCatching { retriever.release() }
    }
}

/**
 * Yahoo ID, group (blank means "Friends") and nickname. The directory search fills the Yahoo ID
 * from a picked user. The dialog closes once the add succeeds.
 */
@Composable
private fun AddContactDialog(
    prefill: String,
    busy: Boolean,
    error: String?,
    success: Boolean,
    onAdd: (String, String, String) -> Unit,
    onSearchDirectory: (String, (List<ContactBuddy>) -> Unit) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on prefill, so a new deep-link id replaces whatever was typed; the group and nickname
    // fields keep their text.
    val yahooId = remember(prefill) { mutableStateOf(prefill) }
    val groupName = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<ContactBuddy>>(emptyList()) }
    val yc = LocalYoyoColors.current
    // Keyed on success: it closes the dialog when success turns true. It also closes at once if
    // the dialog opens while success is still true.
    LaunchedEffect(success) { if (success) onClose() }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            Button(
                onClick = remember(onAdd) { AddContactDialogConfirmAction(onAdd, yahooId, groupName, nickname) },
                enabled = !busy && yahooId.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = YoyoPurple),
            ) { AddContactDialogAddLabel(busy).invoke(this) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Add contact") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = yahooId.value,
                    onValueChange = remember { AddContactDialogYahooIdChange(yahooId) },
                    label = { Text("Yahoo ID") },
                    singleLine = true,
                    trailingIcon = {
                        IconButton(onClick = { onSearchDirectory(yahooId.value.trim()) { found = it } }) {
                            Icon(Icons.Default.Search, contentDescription = "Search directory")
                        }
                    },
                    colors = fieldColors(),
                )
                found.forEach { u ->
                    Text(
                        "${u.displayName} (${u.yahooId})",
                        color = yc.textPrimary,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Picking a result fills the id field and empties the list, so the
                                // results disappear once one is chosen.
                                yahooId.value = u.yahooId
                                found = emptyList()
                            }
                            .padding(vertical = 6.dp),
                    )
                }
                OutlinedTextField(
                    value = groupName.value,
                    onValueChange = remember { AddContactDialogGroupNameChange(groupName) },
                    label = { Text("Group (Friends)") },
                    singleLine = true,
                    colors = fieldColors(),
                )
                OutlinedTextField(
                    value = nickname.value,
                    onValueChange = remember { AddContactDialogNicknameChange(nickname) },
                    label = { Text("Nickname (optional)") },
                    singleLine = true,
                    colors = fieldColors(),
                )
                // The error text shows only when it is non-blank.
                if (!error.isNullOrBlank()) Text(error, color = Color(0xFFFF6B6B), fontSize = 13.sp)
            }
        },
    )
}

/** A list of contacts to pick one from. */
@Composable
private fun ContactPickerDialog(
    title: String,
    contacts: List<ContactBuddy>,
    onPick: (ContactBuddy) -> Unit,
    onDismiss: () -> Unit,
) {
    val yc = LocalYoyoColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            if (contacts.isEmpty()) {
                Text("No contacts yet", color = yc.textSecondary)
            } else {
                // The height cap keeps a long list scrolling inside the dialog. Rows are keyed by
                // ContactIdKey, so ids must be unique.
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(contacts, key = ContactIdKey) { buddy ->
                        Text(
                            buddy.displayName,
                            color = yc.textPrimary,
                            modifier = Modifier.fillMaxWidth().clickable { onPick(buddy) }.padding(vertical = 10.dp),
                        )
                    }
                }
            }
        },
    )
}

/**
 * What to do with one contact: write and send a message, call (voice or video), or send an
 * attachment: a photo or video from the gallery, a camera shot, a document, audio or a contact.
 */
@Composable
private fun ContactActionsDialog(
    buddy: ContactBuddy,
    contacts: List<ContactBuddy>,
    onSend: (ContactBuddy, String) -> Unit,
    onCall: (ContactBuddy, CallKind) -> Unit,
    onAttachMediaGallery: (ContactBuddy, ByteArray, String, String) -> Unit,
    onAttachMediaCamera: (ContactBuddy, ByteArray, String, String) -> Unit,
    onAttachDocument: (ContactBuddy, ByteArray, String, String) -> Unit,
    onAttachAudio: (ContactBuddy, ByteArray, String, String) -> Unit,
    onAttachContact: (ContactBuddy, ContactBuddy) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the contact, so opening the dialog for another contact resets the recipient held
    // for NewMessageSendAction.
    val selected = remember(buddy) { mutableStateOf<ContactBuddy?>(buddy) }
    val text = remember { mutableStateOf("") }
    val showAttachMenu = remember { mutableStateOf(false) }
    val contactPickerVisible = remember { mutableStateOf(false) }
    // Each attachment is read whole and handed over with its name and type; the dialog then closes.
    fun attach(uri: Uri?, fallbackName: String, fallbackMime: String, send: (ContactBuddy, ByteArray, String, String) -> Unit) {
        // A cancelled picker (null URI) or an unreadable file does nothing and leaves the dialog
        // open. Otherwise the file goes to the given callback for this contact, and the dialog
        // closes.
        val (bytes, name, mime) = uri?.let { readPicked(context, it, fallbackName, fallbackMime) } ?: return
        send(buddy, bytes, name, mime)
        onDismiss()
    }
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        attach(it, "media.jpg", "image/jpeg", onAttachMediaGallery)
    }
    val documentPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        attach(it, "document", "application/octet-stream", onAttachDocument)
    }
    val audioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        attach(it, "audio.m4a", "audio/mp4", onAttachAudio)
    }
    // TakePicturePreview returns a small preview bitmap rather than a full-size photo; null means
    // the user cancelled.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap: Bitmap? ->
        bitmap ?: return@rememberLauncherForActivityResult
        // Compressed to JPEG at quality 90 in memory. use closes the stream after the bytes are
        // taken.
        val jpeg = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            out.toByteArray()
        }
        // The shot is always sent under the fixed name camera.jpg with the JPEG type.
        onAttachMediaCamera(buddy, jpeg, "camera.jpg", "image/jpeg")
        onDismiss()
    }
    // The camera is opened only once its permission is granted.
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) camera.launch(null)
    }
    // Remembered per onSend. It holds the recipient and text states, so Send reads their values at
    // click time.
    val send = remember(onSend) { NewMessageSendAction(onSend, selected, text) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    send()
                    onDismiss()
                },
                enabled = text.value.isNotBlank(),
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text(buddy.displayName) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each call button starts the call and closes the dialog in one tap.
                    IconButton(onClick = { onCall(buddy, CallKind.AUDIO); onDismiss() }) {
                        Icon(Icons.Default.Call, contentDescription = "Voice call")
                    }
                    IconButton(onClick = { onCall(buddy, CallKind.VIDEO); onDismiss() }) {
                        Icon(Icons.Default.Videocam, contentDescription = "Video call")
                    }
                    Box {
                        IconButton(onClick = { showAttachMenu.value = true }) {
                            Icon(Icons.Default.AttachFile, contentDescription = "Attach")
                        }
                        DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Photo or video") },
                                leadingIcon = { Icon(Icons.Default.Image, null) },
                                onClick = { showAttachMenu.value = false; galleryPicker.launch("*/*") },
                            )
                            DropdownMenuItem(
                                text = { Text("Camera") },
                                leadingIcon = { Icon(Icons.Default.PhotoCamera, null) },
                                onClick = { showAttachMenu.value = false; cameraPermission.launch(Manifest.permission.CAMERA) },
                            )
                            DropdownMenuItem(
                                text = { Text("Document") },
                                leadingIcon = { Icon(Icons.Default.AttachFile, null) },
                                onClick = { showAttachMenu.value = false; documentPicker.launch("*/*") },
                            )
                            DropdownMenuItem(
                                text = { Text("Audio") },
                                leadingIcon = { Icon(Icons.Default.AudioFile, null) },
                                onClick = { showAttachMenu.value = false; audioPicker.launch("audio/*") },
                            )
                            DropdownMenuItem(
                                text = { Text("Contact") },
                                leadingIcon = { Icon(Icons.Default.Person, null) },
                                onClick = HideAttachMenuShowContactPicker(showAttachMenu, contactPickerVisible),
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = text.value,
                    onValueChange = remember { NewMessageTextChange(text) },
                    label = { Text("Message") },
                    modifier = Modifier.fillMaxWidth(),
                    colors = fieldColors(),
                )
            }
        },
    )
    // Shown on top of the actions dialog. Picking a contact sends the card, then closes both
    // dialogs.
    if (contactPickerVisible.value) {
        ContactPickerDialog(
            title = "Send a contact",
            contacts = contacts,
            onPick = {
                contactPickerVisible.value = false
                onAttachContact(buddy, it)
                onDismiss()
            },
            onDismiss = { contactPickerVisible.value = false },
        )
    }
}

/** Yahoo IDs to import as contacts, separated by commas, spaces or new lines. */
@Composable
private fun ImportYahooContactsDialog(onImport: (List<String>) -> Unit, onDismiss: () -> Unit) {
    var raw by remember { mutableStateOf("") }
    // Splits on comma, space or newline, trims each part, drops empty parts and removes repeats,
    // keeping the first. For example, "a, b\nb" gives [a, b] and the button reads "Import 2".
    // Recomputed from raw on every composition.
    val ids = raw.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onImport(ids) }, enabled = ids.isNotEmpty()) { Text("Import ${ids.size}") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Import Yahoo contacts") },
        text = {
            OutlinedTextField(
                value = raw,
                onValueChange = { raw = it },
                label = { Text("Yahoo IDs") },
                minLines = 3,
                colors = fieldColors(),
            )
        },
    )
}

/**
 * Acts on the ticked chats: make a group of them, or delete their chats (after a confirmation).
 */
@Composable
private fun OrganizeChatsDialog(
    contacts: List<ContactBuddy>,
    onCreateGroup: (String, List<Int>) -> Unit,
    onDeleteChats: (List<ContactBuddy>) -> Unit,
    onDismiss: () -> Unit,
) {
    val yc = LocalYoyoColors.current
    // A snapshot state list, so ticking a box recomposes both the checkbox and the count. It lives
    // only while the dialog is shown, so closing it discards the ticks.
    val selectedIds = remember { mutableStateListOf<Int>() }
    var groupName by remember { mutableStateOf("") }
    var confirmDelete by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Organize chats") },
        text = {
            Column {
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    // Rows are keyed by contact id, so ids must be unique.
                    items(contacts, key = { it.id }) { buddy ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(
                                checked = buddy.id in selectedIds,
                                onCheckedChange = BuddyCheckedChange(selectedIds, buddy),
                            )
                            Text(buddy.displayName, color = yc.textPrimary, modifier = Modifier.weight(1f))
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(vertical = 8.dp))
                Text("${selectedIds.size} selected", color = yc.textSecondary, fontSize = 12.sp)
                OutlinedTextField(
                    value = groupName,
                    onValueChange = { groupName = it },
                    label = { Text("New group name") },
                    singleLine = true,
                    colors = fieldColors(),
                )
                Row {
                    // Sends the trimmed name and the ticked ids, then clears the name. The ticks
                    // stay and the dialog remains open. Enabled only with a name and at least one
                    // tick.
                    TextButton(
                        onClick = {
                            onCreateGroup(groupName.trim(), selectedIds.toList())
                            groupName = ""
                        },
                        enabled = groupName.isNotBlank() && selectedIds.isNotEmpty(),
                    ) { Text("Create group") }
                    // This button only opens the confirmation; nothing is deleted until that is
                    // accepted.
                    TextButton(onClick = { confirmDelete = true }, enabled = selectedIds.isNotEmpty()) {
                        Text("Delete chats", color = Color(0xFFFF6B6B))
                    }
                }
            }
        },
    )
    // Confirming deletes only the contacts whose id is ticked, then closes both the confirmation
    // and the organize dialog. Cancelling returns to the selection with the ticks intact.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmDelete = false
                        onDeleteChats(contacts.filter { it.id in selectedIds })
                        onDismiss()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                ) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Cancel") } },
            title = { Text("Delete ${selectedIds.size} chats?") },
            text = { Text("Their messages are removed. This cannot be undone.") },
        )
    }
}
