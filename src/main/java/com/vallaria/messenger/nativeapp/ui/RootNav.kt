package com.vallaria.messenger.nativeapp.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoChatLogo
import com.vallaria.messenger.nativeapp.ui.theme.YoyoMainTabBadge
import com.vallaria.messenger.nativeapp.ui.theme.yoyoChatWallpaper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * These values are the pager page indices, so they must stay 0 to 4 with no gaps. Changing one
 * moves its page and its navigation bar highlight together.
 */
private const val TAB_CALLS = 0
private const val TAB_CHATS = 1
private const val TAB_ROOMS = 2
private const val TAB_STORIES = 3
private const val TAB_SETTINGS = 4

@Composable
fun RootNav(
    vm: AppViewModel,
    isInPipMode: Boolean = false,
    appLocked: Boolean = false,
    onUnlockRequest: () -> Unit = {},
) {
    // All flows are collected up front and unconditionally, so the set of state reads stays the
    // same whichever branch below is shown.
    val loggedIn by vm.isLoggedIn.collectAsState()
    val user by vm.user.collectAsState()
    val groups by vm.contactGroups.collectAsState()
    val contactItems by vm.contactListItems.collectAsState()
    val callLog by vm.callLogItems.collectAsState()
    val status by vm.statusLabel.collectAsState()
    val authenticated by vm.authenticated.collectAsState()
    val error by vm.errorMessage.collectAsState()
    val busy by vm.isBusy.collectAsState()
    val openChat by vm.openChat.collectAsState()
    val chatMessages by vm.chatMessages.collectAsState()
    val pendingScrollMessageId by vm.pendingScrollMessageId.collectAsState()
    val activeCall by vm.activeCall.collectAsState()
    val showIncoming by vm.showIncoming.collectAsState()
    val incomingCall by vm.incomingCall.collectAsState()
    val speakerOn by vm.speakerOn.collectAsState()
    val muted by vm.muted.collectAsState()
    val videoEnabled by vm.webrtc.videoEnabled.collectAsState()
    val remoteVideo by vm.remoteVideo.collectAsState()
    val localVideo by vm.localVideo.collectAsState()
    val callStatus by vm.callStatus.collectAsState()
    val showContactInfo by vm.showContactInfo.collectAsState()
    val replyTo by vm.replyTo.collectAsState()
    val forwardMsg by vm.forwardMsg.collectAsState()
    val peerTyping by vm.peerTyping.collectAsState()
    val imageUploads by vm.imageUploads.collectAsState()
    val pendingSharedContent by vm.pendingSharedContent.collectAsState()
    val stickerPacks by vm.stickerPacks.collectAsState()
    val stickerCreating by vm.stickerCreating.collectAsState()
    val autoSaveMedia by vm.autoSaveMedia.collectAsState()
    val enterSendsMessage by vm.enterSendsMessage.collectAsState()
    val themeMode by vm.themeMode.collectAsState()
    val keepChatsArchived by vm.keepChatsArchived.collectAsState()
    val chatSettingsNotice by vm.chatSettingsNotice.collectAsState()
    val exportedChatUri by vm.exportedChatUri.collectAsState()
    val profileBusy by vm.profileBusy.collectAsState()
    val profileBanner by vm.profileBanner.collectAsState()
    val showAddParticipant by vm.showAddParticipant.collectAsState()
    val groupInvite by vm.socket.groupInvite.collectAsState()
    val rooms by vm.roomsList.collectAsState()
    val currentRoom by vm.currentRoom.collectAsState()
    val roomMembers by vm.roomMembers.collectAsState()
    val roomMessages by vm.roomMessages.collectAsState()
    val roomCallPrefs by vm.currentRoomCallPrefs.collectAsState()
    val roomCallPrefsBusy by vm.roomCallPrefsBusy.collectAsState()
    val roomCallPrefsError by vm.roomCallPrefsError.collectAsState()
    val roomReplyTo by vm.roomReplyTo.collectAsState()
    val roomForwardMsg by vm.roomForwardMsg.collectAsState()
    val roomTypingLabel by vm.roomTypingLabel.collectAsState()
    val createRoomBusy by vm.createRoomBusy.collectAsState()
    val createRoomError by vm.createRoomError.collectAsState()
    val addContactBusy by vm.addContactBusy.collectAsState()
    val addContactError by vm.addContactError.collectAsState()
    val addContactSuccess by vm.addContactSuccess.collectAsState()
    val pendingAddContactYahooId by vm.pendingAddContactYahooId.collectAsState()
    val videoUpgradeIncoming by vm.videoUpgradeIncoming.collectAsState()
    val videoUpgradeWaiting by vm.videoUpgradeWaiting.collectAsState()
    val blockedContacts by vm.blockedContacts.collectAsState()
    val privacySettings by vm.privacySettings.collectAsState()
    val stories by vm.stories.collectAsState()
    val linkedDevices by vm.linkedDevices.collectAsState()
    val devicesBusy by vm.devicesBusy.collectAsState()

    // rememberSaveable keeps the tab and the sub-screen flags across activity recreation.
    var selectedTab by rememberSaveable { mutableIntStateOf(TAB_CHATS) }
    // The page count of 5 must equal the number of TAB_ constants, and the pager's when block must
    // cover each one. The initial page comes from the saved selectedTab, so the tab survives
    // activity recreation.
    val pagerState = rememberPagerState(initialPage = selectedTab) { 5 }
    val coroutineScope = rememberCoroutineScope()
    var showPrivacy by rememberSaveable { mutableStateOf(false) }
    var showDevices by rememberSaveable { mutableStateOf(false) }
    var showChatSettings by rememberSaveable { mutableStateOf(false) }
    var showAppearance by rememberSaveable { mutableStateOf(false) }
    var showPeerWallpaper by rememberSaveable { mutableStateOf(false) }
    var showRoomWallpaper by rememberSaveable { mutableStateOf(false) }
    // Plain remember, unlike the settings flags above: the feedback dialog and room media gallery
    // close on activity recreation, while sub-screens such as Privacy reopen.
    var showFeedbackDialog by remember { mutableStateOf(false) }
    var showRoomMediaGallery by remember { mutableStateOf(false) }
    var mediaPermissionCallback by remember { mutableStateOf<(() -> Unit)?>(null) }
    val context = LocalContext.current
    // Runs the pending callback once any of the requested permissions was granted.
    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results.values.any { it }) {
            // Runs only if at least one requested permission came back granted. A full denial
            // drops the callback silently.
            mediaPermissionCallback?.invoke()
        }
        // Cleared whether or not anything was granted, so a later request can never fire an
        // earlier request's callback.
        mediaPermissionCallback = null
    }

    // Tab clicks scroll the pager directly, and the settled-page effect below then copies the page
    // into selectedTab. This effect only scrolls when selectedTab was changed elsewhere, for
    // example by the pending add-contact effect. The currentPage check stops it re-animating to
    // the page the pager already shows.
    LaunchedEffect(selectedTab) {
        if (pagerState.currentPage != selectedTab) {
            pagerState.animateScrollToPage(selectedTab)
        }
    }
    // Keyed on settledPage rather than currentPage, so selectedTab changes only once a swipe or
    // animation has come to rest. Passing over pages mid-swipe never restarts the story polling or
    // the tab-dependent effects.
    LaunchedEffect(pagerState.settledPage) {
        if (selectedTab != pagerState.settledPage) {
            selectedTab = pagerState.settledPage
        }
    }

    // A pending add-contact id forces the Chats tab once logged in, because only ChatsScreen
    // receives pendingAddYahooId. Going through selectedTab lets the effect above scroll the
    // pager.
    LaunchedEffect(loggedIn, pendingAddContactYahooId) {
        if (loggedIn && !pendingAddContactYahooId.isNullOrBlank()) {
            selectedTab = TAB_CHATS
        }
    }

    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            vm.loadStories()
            vm.loadProfile()
        }
    }

    // Refreshes stories every 30 seconds while the Chats or Stories tab is shown.
    LaunchedEffect(loggedIn, selectedTab) {
        // The LaunchedEffect is cancelled and restarted whenever loggedIn or selectedTab changes.
        // Cancellation lands at the delay, so the endless loop stops as soon as the user leaves
        // Chats or Stories. Loading comes before the delay, so each restart fetches immediately.
        if (loggedIn && (selectedTab == TAB_STORIES || selectedTab == TAB_CHATS)) {
            while (true) {
                vm.loadStories()
                delay(30_000)
            }
        }
    }

    // A buddy can sit in several groups. Flattening and keeping the first entry per id gives one
    // row per contact: an id in "Friends" and "Work" appears once.
    val contacts = remember(groups) { groups.values.flatten().distinctBy { it.id } }
    val callPeerAvatar = remember(activeCall, contactItems, contacts) {
        // The buddy from the chat list is preferred over the group copy of the same id. The avatar
        // is null when there is no call, no contact matches the peer id, or the buddy has no
        // avatar.
        activeCall?.let { call ->
            (contactItems.find { it.buddy.id == call.peerId }?.buddy
                ?: contacts.find { it.id == call.peerId })?.resolvedAvatarUrl()
        }
    }
    val incomingAvatar = remember(incomingCall, contactItems, contacts) {
        incomingCall?.let { incoming ->
            (contactItems.find { it.buddy.id == incoming.fromId }?.buddy
                ?: contacts.find { it.id == incoming.fromId })?.resolvedAvatarUrl()
        }
    }
    val roomUnreadCount = remember(rooms) {
        // Only rooms the user owns or belongs to are counted, and negative unread counts count as
        // 0. Member rooms with 3, -1 and 2 unread give a badge of 5.
        rooms.filter { it.isMember || it.isOwner }.sumOf { it.unreadCount.coerceAtLeast(0) }
    }
    val snackbarHostState = remember { SnackbarHostState() }
    val colors = LocalYoyoColors.current

    // showSnackbar suspends until the snackbar is dismissed, so the error is cleared only
    // afterwards. Clearing it changes the key and restarts this effect, but the blank check then
    // makes it do nothing.
    LaunchedEffect(error) {
        if (!error.isNullOrBlank()) {
            snackbarHostState.showSnackbar(error!!)
            vm.clearError()
        }
    }

    // The branches are checked in order and only the first match is shown: login, then the lock
    // screen, an active call, contact info, the settings sub-screens, a room, a 1:1 chat, and last
    // the tab pager. So a call is hidden behind the lock screen, and an open room wins over an
    // open chat.
    Box(modifier = Modifier.fillMaxSize()) {
        if (!loggedIn) {
            LoginScreen(
                busy = busy,
                error = error,
                onLogin = vm::login,
                onRegister = vm::register,
                onClearError = vm::clearError,
            )
        } else if (appLocked) {
            AppLockScreen(onUnlockRequest = onUnlockRequest)
        } else if (activeCall != null) {
            // Non-null here by the branch condition, which was read in the same composition.
            CallScreen(
                call = activeCall!!,
                webrtc = vm.webrtc,
                remoteVideo = remoteVideo,
                localVideo = localVideo,
                statusText = callStatus,
                speakerOn = speakerOn,
                muted = muted,
                videoEnabled = videoEnabled,
                onToggleSpeaker = vm::toggleSpeaker,
                onToggleMute = vm::toggleMute,
                onToggleVideo = vm.webrtc::toggleVideoEnabled,
                onHangup = vm::endCall,
                onAddParticipant = vm::openAddParticipant,
                videoUpgradeWaiting = videoUpgradeWaiting,
                onRequestVideoUpgrade = vm::requestVideoUpgrade,
                onSwitchCamera = { vm.webrtc.switchCamera() },
                peerAvatar = callPeerAvatar,
                inPipMode = isInPipMode,
            )
        } else if (showContactInfo && openChat != null && showPeerWallpaper) {
            // This must stay ahead of the plain contact-info branch. That branch's condition is a
            // superset of this one, and placed first it would never let the picker show.
            ChatWallpaperPickerScreen(
                scope = ChatWallpaperScope.Peer(openChat!!.id),
                onClose = { showPeerWallpaper = false },
            )
        } else if (showContactInfo && openChat != null) {
            ContactInfoScreen(
                buddy = openChat!!,
                myUserId = user?.id,
                messages = chatMessages,
                contacts = contacts,
                onOpenWallpaper = { showPeerWallpaper = true },
                onClose = {
                    showPeerWallpaper = false
                    vm.closeContactInfo()
                },
                onStartCall = { kind -> vm.startOutgoing(openChat!!, kind) },
                onSendContactToRecipient = { recipient ->
                    vm.shareContactToRecipient(recipient, openChat!!)
                },
                onUnfriend = {
                    vm.unfriendCurrent()
                    vm.closeContactInfo()
                },
            )
        } else if (showAppearance) {
            AppearanceSettingsScreen(
                mode = themeMode,
                onModeChange = vm::setThemeMode,
                onBack = { showAppearance = false },
            )
        } else if (showPrivacy) {
            PrivacyScreen(
                user = user,
                settings = privacySettings,
                busy = profileBusy,
                banner = profileBanner,
                onClose = {
                    showPrivacy = false
                    vm.clearProfileBanner()
                },
                onReload = vm::loadProfile,
                onSave = vm::savePrivacySettings,
                onStealthChange = vm::saveAvailabilityStatus,
            )
        } else if (showDevices) {
            DevicesScreen(
                rows = linkedDevices,
                busy = devicesBusy,
                onClose = { showDevices = false },
                onReload = vm::loadLinkedDevices,
                onApprove = vm::approveLinkedDevice,
                onRename = vm::renameLinkedDevice,
                onRevoke = vm::revokeLinkedDevice,
            )
        } else if (showChatSettings) {
            ChatSettingsScreen(
                enterSendsMessage = enterSendsMessage,
                autoSaveMedia = autoSaveMedia,
                keepChatsArchived = keepChatsArchived,
                notice = chatSettingsNotice,
                exportedUri = exportedChatUri,
                onEnterSendsChange = vm::setEnterSendsMessage,
                onAutoSaveChange = vm::setAutoSaveMedia,
                onKeepArchivedChange = vm::setKeepChatsArchived,
                onExportChats = vm::exportAllChats,
                onCreateDeviceBackup = vm::createDeviceBackup,
                onArchiveAll = vm::archiveAllChats,
                onClearAll = vm::clearAllChats,
                onDeleteAll = vm::deleteAllChats,
                onClearNotice = vm::clearChatSettingsNotice,
                onRequestMediaPermissions = { onGranted ->
                    val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        arrayOf(
                            android.Manifest.permission.READ_MEDIA_IMAGES,
                            android.Manifest.permission.READ_MEDIA_AUDIO,
                        )
                    } else {
                        arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    }
                    val hasAll = perms.any {
                        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                    }
                    if (hasAll) {
                        onGranted()
                    } else {
                        // The callback is stored before launching so the result handler can run
                        // it. It is kept in remember, not rememberSaveable, so after activity
                        // recreation the result finds null and nothing runs.
                        mediaPermissionCallback = onGranted
                        mediaPermissionLauncher.launch(perms)
                    }
                },
                onClose = {
                    showChatSettings = false
                    vm.clearChatSettingsNotice()
                },
            )
        } else if (currentRoom != null && showRoomWallpaper) {
            ChatWallpaperPickerScreen(
                scope = ChatWallpaperScope.Room(currentRoom!!.id),
                onClose = { showRoomWallpaper = false },
            )
        } else if (currentRoom != null) {
            RoomChatScreen(
                room = currentRoom!!,
                myUserId = user?.id,
                myYahooId = user?.yahooId,
                members = roomMembers,
                messages = roomMessages,
                contacts = contacts,
                contactIds = contacts.map { it.id }.toSet(),
                addContactBusy = addContactBusy,
                addContactError = addContactError,
                addContactSuccess = addContactSuccess,
                replyTo = roomReplyTo,
                forwardMsg = roomForwardMsg,
                onClose = { showRoomWallpaper = false; vm.closeRoomChat() },
                onLeave = vm::leaveRoomMembership,
                onSend = vm::sendRoomMessage,
                onSendImage = vm::sendRoomImage,
                onSendImages = vm::sendRoomImages,
                onSendMediaDrafts = vm::sendRoomMediaDrafts,
                onReplyTo = vm::setRoomReply,
                onCancelReply = { vm.setRoomReply(null) },
                onDeleteMessage = vm::deleteRoomMessage,
                onDeleteAlbumItem = vm::deleteRoomAlbumItem,
                onReact = vm::reactToRoomMessage,
                onForward = vm::beginRoomForward,
                onForwardAlbumItem = vm::forwardRoomAlbumItem,
                onForwardTo = vm::forwardRoomTo,
                onForwardRoomMessagesTo = vm::forwardRoomMessagesTo,
                onCancelForward = vm::cancelRoomForward,
                onSaveImage = vm::saveAlbumItem,
                onAddContact = vm::addContact,
                onClearAddContactState = vm::clearAddContactState,
                onDeleteRoom = vm::deleteCurrentRoom,
                onKickMember = vm::kickRoomMember,
                onSetMemberRole = vm::setRoomMemberRole,
                onHideFromList = vm::hideCurrentRoom,
                onAddMemberByYahooId = vm::addRoomMemberByYahooId,
                onUpdateIcon = vm::uploadRoomIcon,
                roomCallPrefs = roomCallPrefs,
                roomCallPrefsBusy = roomCallPrefsBusy,
                roomCallPrefsError = roomCallPrefsError,
                onLoadRoomCallPrefs = vm::loadRoomCallInvitePrefs,
                onUpdateRoomCallPrefs = vm::updateRoomCallInvitePrefs,
                typingLabel = roomTypingLabel,
                onTyping = vm::notifyRoomTyping,
                stickerPacks = stickerPacks,
                stickerCreating = stickerCreating,
                onSendSticker = vm::sendRoomSticker,
                onCreateSticker = vm::createStickerFromBytes,
                onToggleSticker = vm::toggleMySticker,
                onOpenMediaGallery = { showRoomMediaGallery = true },
                onOpenWallpaper = { showRoomWallpaper = true },
                onSaveStickerFromMessage = { msg ->
                    val url = when {
                        // Stickers use their raw URL, and images use the metadata URL with the
                        // body as fallback. Other message kinds yield null, and null or blank URLs
                        // are ignored.
                        msg.isSticker() -> msg.stickerRawUrl()
                        msg.isImage() -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.saveStickerFromUrl(url)
                    }
                },
                onRemoveStickerFromMessage = { msg ->
                    val url = when {
                        // Same URL choice as saving, so removing matches the URL a save from the
                        // same message would have used.
                        msg.isSticker() -> msg.stickerRawUrl()
                        msg.isImage() -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.removeStickerByUrl(url)
                    }
                },
                onDeleteMySticker = { sticker ->
                    vm.deleteMySticker(sticker.id)
                },
            )
        } else if (openChat != null) {
            ChatScreen(
                buddy = openChat!!,
                myUserId = user?.id,
                messages = chatMessages,
                contacts = contacts,
                replyTo = replyTo,
                forwardMsg = forwardMsg,
                peerTyping = peerTyping,
                autoReloadChatMessageId = pendingScrollMessageId,
                enterSendsMessage = enterSendsMessage,
                onAutoReloadChatHandled = vm::clearPendingScrollMessageId,
                onClose = { vm.closeChat() },
                onTyping = vm::notifyTyping,
                onSend = vm::sendMessage,
                onCall = { kind -> vm.startOutgoing(openChat!!, kind) },
                onOpenContactInfo = vm::openContactInfo,
                onReply = { vm.setReply(it) },
                onCancelReply = { vm.setReply(null) },
                onDelete = vm::deleteMessage,
                onDeleteAlbumItem = vm::deleteAlbumItem,
                onForward = vm::forwardMessage,
                onForwardAlbumItem = vm::forwardAlbumItem,
                onForwardTo = vm::forwardTo,
                onForwardMessagesTo = vm::forwardMessagesTo,
                onCancelForward = vm::cancelForward,
                onNudge = vm::buzzCurrent,
                onSendImage = vm::sendImageBytes,
                onSendImages = vm::sendImages,
                onSendMediaDrafts = vm::sendChatMediaDrafts,
                onSendFile = vm::sendFileBytes,
                imageUploads = imageUploads,
                onSendVoice = vm::sendVoice,
                onSendLocation = { lat, lng, label -> vm.sendLocation(lat, lng, label) },
                onSendContact = vm::sendSharedContact,
                onOpenSharedContact = vm::openSharedContact,
                onSaveImage = vm::saveMedia,
                onSaveAlbumItem = vm::saveAlbumItem,
                onSaveStickerFromMessage = { msg ->
                    val url = when {
                        msg.isSticker() -> msg.stickerRawUrl()
                        msg.isImage() -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.saveStickerFromUrl(url)
                    }
                },
                onRemoveStickerFromMessage = { msg ->
                    val url = when {
                        msg.isSticker() -> msg.stickerRawUrl()
                        msg.isImage() -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.removeStickerByUrl(url)
                    }
                },
                onToggleSticker = vm::toggleMySticker,
                onSendChatSticker = vm::sendSticker,
                onCreateSticker = vm::createStickerFromBytes,
                stickerPacks = stickerPacks,
                stickerCreating = stickerCreating,
                onDeleteMySticker = { sticker ->
                    vm.deleteMySticker(sticker.id)
                },
                onReact = { message, emoji -> vm.reactToMessage(message, emoji) },
                onTogglePin = vm::togglePinCurrent,
                onMute = { muted -> vm.muteContact(openChat!!, muted) },
                onUnmute = { vm.unmuteContact(openChat!!) },
                onArchive = vm::toggleArchiveCurrent,
                onClearHistory = vm::clearChat,
                onBlock = vm::blockCurrent,
                onUnblock = { vm.unblockContact(openChat!!) },
                onUnfriend = vm::unfriendCurrent,
                onReportUser = { reason, details ->
                    openChat?.let { vm.reportUser(it.id, reason, details) }
                },
            )
        } else {
            Scaffold(
                bottomBar = {
                        NavigationBar(
                            containerColor = colors.tabBarFill,
                            windowInsets = NavigationBarDefaults.windowInsets,
                        ) {
                            NavigationBarItem(
                                selected = pagerState.currentPage == TAB_CALLS,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(TAB_CALLS) } },
                                icon = { Icon(Icons.Default.Call, contentDescription = "Calls") },
                                label = { Text("Calls") },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primary,
                                    selectedTextColor = colors.primary,
                                    indicatorColor = colors.primary.copy(alpha = 0.12f),
                                ),
                            )
                            NavigationBarItem(
                                selected = pagerState.currentPage == TAB_CHATS,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(TAB_CHATS) } },
                                icon = { Icon(Icons.Default.Chat, contentDescription = "Chats") },
                                label = { Text("Chats") },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primary,
                                    selectedTextColor = colors.primary,
                                    indicatorColor = colors.primary.copy(alpha = 0.12f),
                                ),
                            )
                            NavigationBarItem(
                                selected = pagerState.currentPage == TAB_ROOMS,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(TAB_ROOMS) } },
                                icon = {
                                    YoyoMainTabBadge(
                                        icon = Icons.Default.MeetingRoom,
                                        label = "Rooms",
                                        count = roomUnreadCount,
                                    )
                                },
                                label = { Text("Rooms") },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primary,
                                    selectedTextColor = colors.primary,
                                    indicatorColor = colors.primary.copy(alpha = 0.12f),
                                ),
                            )
                            NavigationBarItem(
                                selected = pagerState.currentPage == TAB_STORIES,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(TAB_STORIES) } },
                                icon = { Icon(Icons.Default.AutoStories, contentDescription = "Stories") },
                                label = { Text("Stories") },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primary,
                                    selectedTextColor = colors.primary,
                                    indicatorColor = colors.primary.copy(alpha = 0.12f),
                                ),
                            )
                            NavigationBarItem(
                                selected = pagerState.currentPage == TAB_SETTINGS,
                                onClick = { coroutineScope.launch { pagerState.animateScrollToPage(TAB_SETTINGS) } },
                                icon = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
                                label = { Text("Settings") },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = colors.primary,
                                    selectedTextColor = colors.primary,
                                    indicatorColor = colors.primary.copy(alpha = 0.12f),
                                ),
                            )
                    }
                },
                containerColor = Color.Transparent,
                contentWindowInsets = WindowInsets(0, 0, 0, 0),
            ) { padding ->
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding)
                        .windowInsetsPadding(WindowInsets.statusBars),
                ) { page ->
                    when (page) {
                        TAB_CALLS -> CallsScreen(
                            callLog = callLog,
                            status = status,
                            onCall = vm::startOutgoing,
                            onClear = vm::clearCallLog,
                            onLogout = vm::logout,
                            onAvailabilityChange = vm::saveAvailabilityStatus,
                        )
                        TAB_CHATS -> ContactsScreen(
                            user = user,
                            contacts = contactItems,
                            authenticated = authenticated,
                            onOpenChat = vm::openChatWith,
                            onOpenMessage = { buddy, msgId -> vm.openMessageLocation(buddy, msgId) },
                            onSearchMessages = vm::searchAccessibleMessages,
                            onSendMessage = vm::sendMessage,
                            onSearchDirectory = vm::searchDirectory,
                            onAddContact = vm::addContact,
                            onRemoveContact = vm::unfriendContact,
                            onImportYahooContacts = vm::importYahooContacts,
                            onSetChatSettings = vm::setContactSettings,
                            onReorderContacts = vm::reorderContacts,
                            onCreateGroup = vm::createGroupOnServer,
                            onDeleteChats = vm::deleteChats,
                            callLog = callLog,
                            pendingAddContactYahooId = pendingAddContactYahooId,
                            onAvailabilityChange = vm::saveAvailabilityStatus,
                            socket = vm.socket,
                        )
                        TAB_ROOMS -> RoomsScreen(
                            rooms = rooms,
                            onOpenRoom = vm::openRoom,
                            onJoinRoom = vm::joinRoomById,
                            onJoinPrivateRoom = vm::joinPrivateRoom,
                            onCreateRoom = vm::createRoom,
                            onSearchRooms = vm::searchRooms,
                            onLoadPublicRooms = vm::loadPublicRooms,
                            onLoadMyRooms = vm::loadMyRooms,
                            createRoomBusy = createRoomBusy,
                            createRoomError = createRoomError,
                            status = status,
                            onLogout = vm::logout,
                        )
                        TAB_STORIES -> StoriesPage(
                            user = user,
                            contacts = contacts,
                            stories = stories,
                            onRefresh = vm::loadStories,
                            onCreateTextStory = CreateTextStoryAction(vm),
                            onCreateImageStory = CreateImageStoryAction(vm),
                            onCreateVideoStory = CreateVideoStoryAction(vm),
                            onUploadStoryMusic = UploadStoryMusicAction(vm),
                            onLoadStorySounds = LoadStorySoundsAction(vm),
                            onReactToStory = ReactToStoryAction(vm),
                            onReshareStory = ReshareStoryAction(vm),
                            onLoadStoryViewers = LoadStoryViewersAction(vm),
                            onMarkViewed = RootNavMarkStoryViewed6(vm),
                            onDeleteStory = vm::deleteStory,
                        )
                        TAB_SETTINGS -> SettingsScreen(
                            user = user,
                            status = status,
                            onShowPrivacy = { showPrivacy = true },
                            onShowDevices = {
                                vm.loadLinkedDevices()
                                showDevices = true
                            },
                            onShowChatSettings = { showChatSettings = true },
                            onShowAppearance = { showAppearance = true },
                            onShowFeedback = { showFeedbackDialog = true },
                            onLogout = vm::logout,
                        )
                    }
                }
            }
        }

        // The overlays below are drawn after the screen chain inside the same Box, so they stack
        // on top of whichever screen is shown. Most are suppressed in picture-in-picture mode.
        if (!isInPipMode && incomingCall != null && showIncoming && activeCall == null) {
            IncomingCallOverlay(
                info = incomingCall!!,
                onAccept = vm::acceptIncoming,
                onDecline = vm::declineIncoming,
                callerAvatar = incomingAvatar,
            )
        }

        if (showFeedbackDialog) {
            FeedbackDialog(
                onDismiss = { showFeedbackDialog = false },
                onSubmit = { category, subject, body ->
                    showFeedbackDialog = false
                    vm.submitFeedback(category, subject, body)
                },
            )
        }

        // The gallery also needs a current room, so closing the room hides the dialog even while
        // the flag is still set.
        if (showRoomMediaGallery && currentRoom != null) {
            RoomMediaGalleryDialog(
                messages = roomMessages,
                roomId = currentRoom!!.id,
                myUserId = user?.id,
                onDismiss = { showRoomMediaGallery = false },
            )
        }

        // Group invites are not shown during an active call. The invite dialog is dismissed by
        // declining.
        if (!isInPipMode && groupInvite != null && activeCall == null) {
            // The invite is read once into a local, so the dialog text uses one consistent value
            // for this composition.
            val invite = groupInvite!!
            AlertDialog(
                onDismissRequest = { vm.declineGroupInvite() },
                confirmButton = {
                    TextButton(onClick = { vm.acceptGroupInvite() }) { Text("Accept") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.declineGroupInvite() }) { Text("Decline") }
                },
                title = { Text("Group call") },
                text = {
                    val kindLabel = if (invite.callType.raw == "video") "video" else "voice"
                    Text(
                        if (invite.silent) {
                            "${invite.hostName} invited you to a silent $kindLabel group call"
                        } else {
                            "${invite.hostName} invited you to a $kindLabel group call"
                        },
                    )
                },
            )
        }

        if (!isInPipMode && showAddParticipant && activeCall != null) {
            // This remember lives inside the conditional block, so the selection is dropped once
            // the dialog leaves the composition. Reopening "Add people" starts with nothing
            // checked.
            val selected = remember { mutableStateListOf<Int>() }
            val call = activeCall!!
            AlertDialog(
                onDismissRequest = { vm.closeAddParticipant() },
                confirmButton = {
                    TextButton(
                        onClick = { vm.addParticipants(selected) },
                        enabled = selected.isNotEmpty(),
                    ) { Text("Add") }
                },
                dismissButton = {
                    TextButton(onClick = { vm.closeAddParticipant() }) { Text("Cancel") }
                },
                title = { Text("Add people to call") },
                text = {
                    val available = contacts.filter { it.id != call.peerId }
                    LazyColumn {
                        // Rows are keyed by contact id, so checkbox state stays on the right row
                        // when the contact list changes.
                        items(available, key = { it.id }) { buddy ->
                            Row(
                                modifier = Modifier.padding(vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = buddy.id in selected,
                                    onCheckedChange = { checked ->
                                        if (checked) selected.add(buddy.id) else selected.remove(buddy.id)
                                    },
                                )
                                Text(
                                    buddy.displayName,
                                    modifier = Modifier.padding(start = 8.dp),
                                )
                            }
                        }
                    }
                },
            )
        }

        // The upgrade banner needs a live call, so a stale request is not shown once the call has
        // ended.
        if (!isInPipMode && videoUpgradeIncoming != null && activeCall != null) {
            VideoUpgradeRequestBanner(
                request = videoUpgradeIncoming!!,
                onAccept = vm::acceptVideoUpgrade,
                onDecline = vm::declineVideoUpgrade,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        if (!isInPipMode) {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Contacts blocked in either direction are never offered as share targets. The dialog
        // stacks over every screen until the draft is cleared.
        pendingSharedContent?.let { draft ->
            val available = contacts.filter { !it.isBlockedEitherWay }
            ShareIntoYoyoDialog(
                draft = draft,
                contacts = available,
                onDismiss = vm::clearPendingSharedContent,
                onSend = vm::sendSharedContentToRecipients,
            )
        }
    }
}

/**
 * Only draws the lock prompt. The caller decides when appLocked goes false after onUnlockRequest.
 */
@Composable
private fun AppLockScreen(onUnlockRequest: () -> Unit) {
    val colors = LocalYoyoColors.current
    val isDark = isSystemInDarkTheme()

    Box(modifier = Modifier.fillMaxSize().yoyoChatWallpaper(isDark, null)) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 16.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        YoyoChatLogo(modifier = Modifier.padding(bottom = 24.dp))
        Surface(
            shape = MaterialTheme.shapes.extraLarge,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 2.dp,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = colors.primary,
                )
                Text(
                    text = "Yoyo is locked",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 16.dp),
                )
                Text(
                    text = "Use your fingerprint or device passcode to continue.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Button(
                    onClick = onUnlockRequest,
                    modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    Text("Unlock", modifier = Modifier.padding(vertical = 4.dp))
                }
            }
        }
    }
    }
}
