/*
 * RootNav is the signed-in app's top-level screen switch. It collects the view model's flows as
 * Compose state and shows one full-screen destination, picked by a fixed priority chain: login,
 * lock, active call, contact info or its wallpaper picker, the settings subpages, the room
 * wallpaper picker, room chat, one-to-one chat, and finally the five-tab pager. Overlays are then
 * stacked over that destination inside one Box. Tab selection lives in a saveable int state that
 * two effects keep in step with the pager. Several State objects are handed as-is to
 * RootNavPageContent and NavBarItems, so those helpers read and write the same tab, flag and data
 * state that RootNav observes.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItemColors
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ChatWallpaperScope
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.RoomCallInvitePrefs
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import com.vallaria.messenger.nativeapp.ui.theme.LocalYoyoColors
import com.vallaria.messenger.nativeapp.ui.theme.YoyoChatLogo
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.yoyoChatWallpaper
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.VideoTrack

/**
 * Tab indices double as pager page numbers 0 to 4, which is why the pager below is created with a
 * page count of 5.
 */
private const val TAB_CALLS = 0
internal const val TAB_CHATS = 1
private const val TAB_ROOMS = 2
private const val TAB_STORIES = 3
private const val TAB_SETTINGS = 4

/**
 * Consumes AppViewModel state and forwards user actions to it as method references. When
 * isInPipMode is true, the call, invite, upgrade and snackbar overlays are suppressed. When
 * appLocked is true and the user is logged in, the lock screen replaces every destination, and
 * onUnlockRequest is only forwarded to its button.
 */
@Composable
fun RootNav(
    vm: AppViewModel,
    isInPipMode: Boolean = false,
    appLocked: Boolean = false,
    onUnlockRequest: () -> Unit = {},
) {
    // Each collectAsState subscription recomposes RootNav when its flow emits. Values needed only
    // here are unwrapped with `by`. Others are also kept as State objects, such as userState and
    // contactItemsState, so the same objects can be passed to RootNavPageContent.
    val loggedIn by vm.isLoggedIn.collectAsState()
    val userState = vm.user.collectAsState()
    val user by userState
    val groups by vm.contactGroups.collectAsState()
    val contactItemsState = vm.contactListItems.collectAsState()
    val contactItems by contactItemsState
    val callLogState = vm.callLogItems.collectAsState()
    val statusState = vm.statusLabel.collectAsState()
    val authenticatedState = vm.authenticated.collectAsState()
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
    // Whether video is on is read from the WebRTC helper itself, not from a view-model flow.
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
    val autoSaveMediaState = vm.autoSaveMedia.collectAsState()
    val autoSaveMedia by autoSaveMediaState
    val enterSendsMessage by vm.enterSendsMessage.collectAsState()
    val themeMode by vm.themeMode.collectAsState()
    val keepChatsArchived by vm.keepChatsArchived.collectAsState()
    val chatSettingsNotice by vm.chatSettingsNotice.collectAsState()
    val exportedChatUri by vm.exportedChatUri.collectAsState()
    val profileBusyState = vm.profileBusy.collectAsState()
    val profileBusy by profileBusyState
    val profileBannerState = vm.profileBanner.collectAsState()
    val profileBanner by profileBannerState
    val showAddParticipant by vm.showAddParticipant.collectAsState()
    // The pending group-call invite comes straight from the socket service, not from the view
    // model.
    val groupInvite by vm.socket.groupInvite.collectAsState()
    val roomsState = vm.roomsList.collectAsState()
    val rooms by roomsState
    val currentRoom by vm.currentRoom.collectAsState()
    val roomMembers by vm.roomMembers.collectAsState()
    val roomMessages by vm.roomMessages.collectAsState()
    val roomCallPrefs by vm.currentRoomCallPrefs.collectAsState()
    val roomCallPrefsBusy by vm.roomCallPrefsBusy.collectAsState()
    val roomCallPrefsError by vm.roomCallPrefsError.collectAsState()
    val roomReplyTo by vm.roomReplyTo.collectAsState()
    val roomForwardMsg by vm.roomForwardMsg.collectAsState()
    val roomTypingLabel by vm.roomTypingLabel.collectAsState()
    val createRoomBusyState = vm.createRoomBusy.collectAsState()
    val createRoomErrorState = vm.createRoomError.collectAsState()
    val addContactBusyState = vm.addContactBusy.collectAsState()
    val addContactBusy by addContactBusyState
    val addContactErrorState = vm.addContactError.collectAsState()
    val addContactError by addContactErrorState
    val addContactSuccessState = vm.addContactSuccess.collectAsState()
    val addContactSuccess by addContactSuccessState
    val pendingAddContactYahooIdState = vm.pendingAddContactYahooId.collectAsState()
    val pendingAddContactYahooId by pendingAddContactYahooIdState
    val videoUpgradeIncoming by vm.videoUpgradeIncoming.collectAsState()
    val videoUpgradeWaiting by vm.videoUpgradeWaiting.collectAsState()
    val blockedContactsState = vm.blockedContacts.collectAsState()
    val privacySettingsState = vm.privacySettings.collectAsState()
    val privacySettings by privacySettingsState
    val storiesState = vm.stories.collectAsState()
    val linkedDevices by vm.linkedDevices.collectAsState()
    val devicesBusy by vm.devicesBusy.collectAsState()

    // rememberSaveable keeps the chosen tab across configuration changes and saved-state
    // restoration; a fresh start opens on Chats.
    val selectedTabState = rememberSaveable { mutableIntStateOf(TAB_CHATS) }
    var selectedTab by selectedTabState
    // The pager's first page comes from the possibly restored tab, so after a rotation on Stories
    // the pager starts on page 3 rather than animating there.
    val pagerState = rememberPagerState(initialPage = selectedTab) { 5 }
    val coroutineScope = rememberCoroutineScope()
    // These settings-subpage flags are saveable, so an open subpage survives recreation. The
    // feedback-dialog and room-gallery flags below use plain remember and reset instead.
    val showPrivacyState = rememberSaveable { mutableStateOf(false) }
    var showPrivacy by showPrivacyState
    val showDevicesState = rememberSaveable { mutableStateOf(false) }
    var showDevices by showDevicesState
    val showChatSettingsState = rememberSaveable { mutableStateOf(false) }
    var showChatSettings by showChatSettingsState
    val showAppearanceState = rememberSaveable { mutableStateOf(false) }
    var showAppearance by showAppearanceState
    var showPeerWallpaper by rememberSaveable { mutableStateOf(false) }
    var showRoomWallpaper by rememberSaveable { mutableStateOf(false) }
    val showFeedbackDialogState = remember { mutableStateOf(false) }
    var showFeedbackDialog by showFeedbackDialogState
    var showRoomMediaGallery by remember { mutableStateOf(false) }
    // Holds the action to run once the media-permission request returns; it is set just before the
    // launcher fires and read in the result handler.
    val mediaPermissionCallbackState = remember { mutableStateOf<(() -> Unit)?>(null) }
    var mediaPermissionCallback by mediaPermissionCallbackState
    val context = LocalContext.current
    // Runs the pending callback once any of the requested permissions was granted.
    val mediaPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        if (results.values.any { it }) {
            // The request counts as successful if at least one permission was granted. For
            // example, images granted but audio denied still runs the callback.
            mediaPermissionCallback?.invoke()
        }
        // Cleared after every result, granted or not, so an old callback cannot run on a later,
        // unrelated request.
        mediaPermissionCallback = null
    }

    // Tab-to-pager direction: a tab change scrolls the pager. The page check matters after a
    // swipe, when selectedTab was just set to the page the pager already shows, so no second
    // scroll starts.
    LaunchedEffect(selectedTab) {
        if (pagerState.currentPage != selectedTab) {
            pagerState.animateScrollToPage(selectedTab)
        }
    }
    // Pager-to-tab direction: settledPage changes only when a scroll finishes, so the selected tab
    // does not flicker through the pages passed during a swipe.
    LaunchedEffect(pagerState.settledPage) {
        if (selectedTab != pagerState.settledPage) {
            selectedTab = pagerState.settledPage
        }
    }

    // A pending add-contact id routes the user to Chats as soon as they are logged in. The effect
    // reruns if either key changes, so an id that arrives after login also switches tabs.
    LaunchedEffect(loggedIn, pendingAddContactYahooId) {
        if (loggedIn && !pendingAddContactYahooId.isNullOrBlank()) {
            selectedTab = TAB_CHATS
        }
    }

    // Runs on each transition of loggedIn to true, loading stories and the profile once per
    // sign-in.
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            vm.loadStories()
            vm.loadProfile()
        }
    }

    // Refreshes stories every 30 seconds while the Chats or Stories tab is shown.
    LaunchedEffect(loggedIn, selectedTab) {
        // Changing tab or logging out restarts this effect and cancels the loop, so polling stops
        // outside Chats and Stories. Each entry into those tabs loads immediately, before the
        // first 30-second wait. Right after login this load and the one above can both run.
        if (loggedIn && (selectedTab == TAB_STORIES || selectedTab == TAB_CHATS)) {
            while (true) {
                vm.loadStories()
                delay(30_000)
            }
        }
    }

    // Flattens every contact group into one list and keeps the first entry per id, so a contact
    // listed in two groups appears once. It is recomputed only when the group map changes.
    val contacts = remember(groups) { groups.values.flatten().distinctBy { it.id } }
    // Looks the call peer up first among contact list items, then in the flattened contacts. The
    // result is null when there is no active call or neither list holds that peer id.
    val callPeerAvatar = remember(activeCall, contactItems, contacts) {
        activeCall?.let { call ->
            (contactItems.find { it.buddy.id == call.peerId }?.buddy
                ?: contacts.find { it.id == call.peerId })?.resolvedAvatarUrl()
        }
    }
    // Same two-step lookup for the incoming caller, keyed by fromId.
    val incomingAvatar = remember(incomingCall, contactItems, contacts) {
        incomingCall?.let { incoming ->
            (contactItems.find { it.buddy.id == incoming.fromId }?.buddy
                ?: contacts.find { it.id == incoming.fromId })?.resolvedAvatarUrl()
        }
    }
    // Badge count covers only rooms the user is a member or owner of, and negative counts are
    // treated as zero. For example, member rooms with 3, -1 and 2 unread give 5.
    val roomUnreadCount = remember(rooms) {
        rooms.filter { it.isMember || it.isOwner }.sumOf { it.unreadCount.coerceAtLeast(0) }
    }
    // Remembered so queued snackbars and the current one survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val colors = LocalYoyoColors.current

    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // error cleared, so the login screen can show the same error meanwhile. A new error value
    // restarts the effect and cancels the pending show.
    LaunchedEffect(error) {
        if (!error.isNullOrBlank()) {
            snackbarHostState.showSnackbar(error!!)
            vm.clearError()
        }
    }

    // Everything after the if-chain is drawn later in this Box, so those overlays sit on top of
    // whichever screen the chain picked.
    Box(modifier = Modifier.fillMaxSize()) {
        // The first true branch wins. For example, an active call while a chat is open shows
        // CallScreen, and the chat returns once activeCall becomes null.
        if (!loggedIn) {
            LoginScreen(
                isBusy = busy,
                errorMessage = error,
                onLogin = vm::login,
                onRegister = vm::register,
                onClearError = vm::clearError,
            )
        } else if (appLocked) {
            // The lock screen is checked only after login, so a logged-out user sees the login
            // screen even when appLocked is true.
            AppLockScreen(onUnlockRequest = onUnlockRequest)
        } else if (activeCall != null) {
            // A call outranks every screen but login and lock, and its controls go to the view
            // model or straight to the WebRTC helper.
            CallScreen(
                call = activeCall!!,
                webrtc = vm.webrtc,
                remoteTrack = remoteVideo,
                localTrack = localVideo,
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
                onRequestVideo = vm::requestVideoUpgrade,
                onSwitchCamera = { vm.webrtc.switchCamera() },
                avatarUrl = callPeerAvatar,
                isInPipMode = isInPipMode,
            )
        } else if (showContactInfo && openChat != null && showPeerWallpaper) {
            // The peer wallpaper picker opens only from contact info. Raising showPeerWallpaper
            // while contact info is closed has no visible effect.
            ChatWallpaperPickerScreen(
                scope = ChatWallpaperScope.Peer(openChat!!.id),
                onBack = { showPeerWallpaper = false },
            )
        } else if (showContactInfo && openChat != null) {
            // Leaving contact info also lowers showPeerWallpaper, so reopening it later shows the
            // info page, not the picker. Removing a contact unfriends first and then closes the
            // page.
            ContactInfoScreen(
                buddy = openChat!!,
                myUserId = user?.id,
                messages = chatMessages,
                contacts = contacts,
                onOpenWallpaper = { showPeerWallpaper = true },
                onBack = {
                    showPeerWallpaper = false
                    vm.closeContactInfo()
                },
                onCall = { kind -> vm.startOutgoing(openChat!!, kind) },
                onShareTo = { recipient ->
                    vm.shareContactToRecipient(recipient, openChat!!)
                },
                onRemoveContact = {
                    vm.unfriendCurrent()
                    vm.closeContactInfo()
                },
            )
        } else if (showAppearance) {
            // The settings subpages below are opened by flags that the settings tab raises through
            // the State objects passed to RootNavPageContent. Each back action lowers its own
            // flag.
            AppearanceSettingsScreen(
                themeMode = themeMode,
                onThemeModeChange = vm::setThemeMode,
                onBack = { showAppearance = false },
            )
        } else if (showPrivacy) {
            PrivacyScreen(
                user = user,
                settings = privacySettings,
                busy = profileBusy,
                banner = profileBanner,
                onBack = {
                    showPrivacy = false
                    vm.clearProfileBanner()
                },
                onLoad = vm::loadProfile,
                onSavePrivacy = vm::savePrivacySettings,
                onSaveStatus = vm::saveAvailabilityStatus,
            )
        } else if (showDevices) {
            DevicesScreen(
                devices = linkedDevices,
                busy = devicesBusy,
                onBack = { showDevices = false },
                onRefresh = vm::loadLinkedDevices,
                onApproveScan = vm::approveLinkedDevice,
                onRenameDevice = vm::renameLinkedDevice,
                onRevokeDevice = vm::revokeLinkedDevice,
            )
        } else if (showChatSettings) {
            // Leaving chat settings also clears its notice, so a stale notice is not shown on the
            // next visit.
            ChatSettingsScreen(
                enterSendsMessage = enterSendsMessage,
                autoSaveMedia = autoSaveMedia,
                keepChatsArchived = keepChatsArchived,
                notice = chatSettingsNotice,
                exportedUri = exportedChatUri,
                onEnterSendsChange = vm::setEnterSendsMessage,
                onAutoSaveChange = vm::setAutoSaveMedia,
                onKeepArchivedChange = vm::setKeepChatsArchived,
                onExportAll = vm::exportAllChats,
                onCreateBackup = vm::createDeviceBackup,
                onArchiveAll = vm::archiveAllChats,
                onClearAll = vm::clearAllChats,
                onDeleteAll = vm::deleteAllChats,
                onClearNotice = vm::clearChatSettingsNotice,
                onRequestMediaPermission = { onGranted ->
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
                        // Otherwise the action is parked in mediaPermissionCallback and run by the
                        // launcher's result handler if the user grants something.
                        mediaPermissionCallback = onGranted
                        mediaPermissionLauncher.launch(perms)
                    }
                },
                onBack = {
                    showChatSettings = false
                    vm.clearChatSettingsNotice()
                },
            )
        } else if (currentRoom != null && showRoomWallpaper) {
            ChatWallpaperPickerScreen(
                scope = ChatWallpaperScope.Room(currentRoom!!.id),
                onBack = { showRoomWallpaper = false },
            )
        } else if (currentRoom != null) {
            // Closing the room lowers showRoomWallpaper first, so the next room opens on its chat
            // and not on the picker.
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
                        msg.isSticker -> msg.stickerRawUrl()
                        msg.isImage -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.saveStickerFromUrl(url)
                    }
                },
                onRemoveStickerFromMessage = { msg ->
                    val url = when {
                        msg.isSticker -> msg.stickerRawUrl()
                        msg.isImage -> msg.imageMeta()?.url ?: msg.body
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
            // The one-to-one chat is the last screen before the tabs. Its lambdas read openChat
            // again when invoked, so they act on the chat that is open at that moment.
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
                        msg.isSticker -> msg.stickerRawUrl()
                        msg.isImage -> msg.imageMeta()?.url ?: msg.body
                        else -> null
                    }
                    if (!url.isNullOrBlank()) {
                        vm.saveStickerFromUrl(url)
                    }
                },
                onRemoveStickerFromMessage = { msg ->
                    val url = when {
                        msg.isSticker -> msg.stickerRawUrl()
                        msg.isImage -> msg.imageMeta()?.url ?: msg.body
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
            // One instance serves every pager page (RootNavPageContent).
            val pageContent = RootNavPageContent(
                vm, contacts, selectedTabState, showAppearanceState, callLogState, userState, contactItemsState,
                storiesState, statusState, authenticatedState, addContactBusyState, addContactErrorState,
                addContactSuccessState, pendingAddContactYahooIdState, roomsState, createRoomBusyState,
                createRoomErrorState, autoSaveMediaState, privacySettingsState, profileBusyState, profileBannerState,
                blockedContactsState, showPrivacyState, showDevicesState, showChatSettingsState,
                showFeedbackDialogState, mediaPermissionLauncher, context, mediaPermissionCallbackState,
            )
            // The Scaffold gets a transparent container and zero content insets. The pager then
            // applies only the Scaffold padding, which covers the bottom bar, plus the status-bar
            // inset. NavBarItems returns an extension block, which is invoked with the bar's
            // RowScope as receiver.
            Scaffold(
                bottomBar = {
                        NavigationBar(
                            containerColor = colors.tabBarFill,
                            windowInsets = NavigationBarDefaults.windowInsets,
                        ) {
                            NavBarItems(selectedTabState, coroutineScope, pagerState, roomUnreadCount, vm)(this)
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
                    pageContent(this, page)
                }
            }
        }

        // The incoming-call overlay needs call info and the showIncoming flag, and it is hidden
        // during an active call and in picture-in-picture mode.
        if (!isInPipMode && incomingCall != null && showIncoming && activeCall == null) {
            IncomingCallOverlay(
                info = incomingCall!!,
                onAccept = vm::acceptIncoming,
                onDecline = vm::declineIncoming,
                avatarUrl = incomingAvatar,
            )
        }

        // The dialog closes before feedback is submitted, so a slow submission never leaves it on
        // screen.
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
        // the flag is still set; the app lock hides it too.
        if (showRoomMediaGallery && currentRoom != null && !appLocked) {
            // Lists the current room's loaded messages, with the room id and the user's id passed
            // alongside.
            RoomMediaGalleryDialog(
                messages = roomMessages,
                roomId = currentRoom!!.id,
                myUserId = user?.id,
                onDismiss = { showRoomMediaGallery = false },
            )
        }

        // Dismissing the invite by tapping outside counts as declining it. A call type whose raw
        // value is "video" is labelled video, and any other value is labelled voice. A silent
        // invite only changes the wording.
        if (!isInPipMode && groupInvite != null && activeCall == null) {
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

        // The selection list is remembered only while this dialog is composed, so each new opening
        // starts with nothing ticked. The call's own peer is never offered.
        if (!isInPipMode && showAddParticipant && activeCall != null) {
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
                        // Rows are keyed by contact id, so checkbox state stays with the right
                        // contact if the list changes.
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

        // The upgrade request banner sits at the top centre over the call screen and needs an
        // active call.
        if (!isInPipMode && videoUpgradeIncoming != null && activeCall != null) {
            VideoUpgradeRequestBanner(
                request = videoUpgradeIncoming!!,
                onAccept = vm::acceptVideoUpgrade,
                onDecline = vm::declineVideoUpgrade,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        // The snackbar host is removed in picture-in-picture mode and otherwise sits at the bottom
        // centre.
        if (!isInPipMode) {
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }

        // Contacts blocked in either direction are never offered as share targets. The dialog
        // stacks over every screen but the lock screen until the draft is cleared.
        pendingSharedContent?.takeIf { !appLocked }?.let { draft ->
            val available = contacts.filter { !it.isBlockedEitherWay() }
            // The send action receives the chosen contacts. The dialog disappears once the view
            // model clears pendingSharedContent.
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
 * Shows a centred card with the logo, a fingerprint icon and an Unlock button that only calls
 * onUnlockRequest; whether the app unlocks is decided by the caller through appLocked. The
 * wallpaper follows the system dark setting, not the app's theme mode.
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

/** A plainer lock screen than [AppLockScreen], on a fixed dark background. */
@Composable
private fun PlainAppLockScreen(onUnlock: () -> Unit) {
    // All colours here are fixed, with white text and a 70% alpha subtitle, so this screen does
    // not follow the light or dark theme.
    Surface(color = Color(0xFF12091C)) {
        Box(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.Center,
        ) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("YOYO is locked", color = Color.White)
                Text("Unlock to view your chats", color = Color.White.copy(alpha = 0.7f),
                    modifier = Modifier.padding(top = 8.dp, bottom = 16.dp))
                Button(onClick = onUnlock) { Text("Unlock") }
            }
        }
    }
}

/**
 * "Share to Yoyo": the content another app shared (a [SharedContentDraft]) goes to the contacts
 * ticked here.
 */
@Composable
private fun ShareIntoYoyoDialog(
    draft: SharedContentDraft,
    contacts: List<ContactBuddy>,
    onDismiss: () -> Unit,
    onSend: (List<ContactBuddy>) -> Unit,
) {
    // Ticked contact ids persist while the dialog stays composed, even if a different draft
    // replaces the current one, because this remember has no key.
    val selectedIds = remember { mutableStateListOf<Int>() }
    // Builds the summary from the draft. One media item and no text gives "1 media item"; three
    // items plus text gives "3 media items + text/link"; text alone gives "text/link"; an empty
    // draft falls back to "shared content".
    val summary = remember(draft) {
        buildString {
            if (draft.media.isNotEmpty()) append("${draft.media.size} media item${if (draft.media.size == 1) "" else "s"}")
            if (draft.combinedText.isNotBlank()) {
                if (isNotEmpty()) append(" + ")
                append("text/link")
            }
        }.ifBlank { "shared content" }
    }
    val palette = LocalYoyoColors.current
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onSend(contacts.filter { it.id in selectedIds })
                },
                enabled = selectedIds.isNotEmpty(),
            ) { Text("Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Share to Yoyo") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Send $summary to:", color = palette.textPrimary)
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(contacts) { contact ->
                        ListItem(
                            headlineContent = { Text(contact.displayName, color = palette.textPrimary) },
                            leadingContent = { Checkbox(checked = contact.id in selectedIds, onCheckedChange = null) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Toggles membership: a ticked id is removed and an unticked
                                    // one is added, so no id is held twice.
                                    if (contact.id in selectedIds) selectedIds.remove(contact.id) else selectedIds.add(contact.id)
                                },
                        )
                    }
                }
            }
        },
    )
}

/**
 * Selected items use the primary text colour and unselected items the secondary one. The indicator
 * is the soft purple at alpha 0.35 in dark palettes and 0.22 in light ones.
 */
@Composable
internal fun tabColors(): NavigationBarItemColors = NavigationBarItemDefaults.colors(
    selectedIconColor      = LocalYoyoColors.current.textPrimary,
    selectedTextColor      = LocalYoyoColors.current.textPrimary,
    indicatorColor         = YoyoPurpleSoft.copy(alpha = if (LocalYoyoColors.current.isDark) 0.35f else 0.22f),
    unselectedIconColor    = LocalYoyoColors.current.textSecondary,
    unselectedTextColor    = LocalYoyoColors.current.textSecondary,
)

// Readers for the state values observed by RootNav.
private fun readFlag(value: State<Boolean>): Boolean = value.value

/**
 * Like the other readers here, this returns the current value of the State it is given and does
 * not subscribe or copy.
 */
private fun readText(value: State<String>): String = value.value

internal fun readUser(value: State<YoyoUser>): YoyoUser = value.value

private fun readContactMap(value: State<Map<String, List<ContactBuddy>>>): Map<String, List<ContactBuddy>> = value.value

internal fun readContactItems(value: State<List<ContactListItem>>): List<ContactListItem> = value.value

internal fun readCallLog(value: State<List<CallLogItem>>): List<CallLogItem> = value.value

private fun readContact(value: State<ContactBuddy>): ContactBuddy = value.value

private fun readMessages(value: State<List<ChatMessage>>): List<ChatMessage> = value.value

/**
 * Returns null when the wrapped value is null.
 */
private fun readNumber(value: State<Int?>): Int? = value.value

// Small readers that unwrap Compose state values, and two writers.

private val State<ActiveCall?>.activeCall: ActiveCall?
    get() {
        return this.value
    }

/**
 * Several receivers below share the type State<Boolean> and differ only in property name; each
 * returns the wrapped value unchanged.
 */
private val State<Boolean>.isCallConnected: Boolean
    get() {
        return this.value
    }

private val State<IncomingCallInfo?>.incomingCallInfo: IncomingCallInfo?
    get() {
        return this.value
    }

private val State<Boolean>.isCallMuted: Boolean
    get() {
        return this.value
    }

private val State<Boolean>.isVideoEnabled: Boolean
    get() {
        return this.value
    }

private val State<Boolean>.isScreenShared: Boolean
    get() {
        return this.value
    }

private val State<VideoTrack?>.remoteVideoTrack: VideoTrack?
    get() {
        return this.value
    }

private val State<VideoTrack?>.localVideoTrack: VideoTrack?
    get() {
        return this.value
    }

private val State<String?>.selectedRoomId: String?
    get() {
        return this.value
    }

private val State<Boolean>.isSearchActive: Boolean
    get() {
        return this.value
    }

private val State<ChatMessage?>.replyTarget: ChatMessage?
    get() {
        return this.value
    }

private val State<ChatMessage?>.editTarget: ChatMessage?
    get() {
        return this.value
    }

private val State<Boolean>.isComposerOpen: Boolean
    get() {
        return this.value
    }

private val State<List<ImageUploadItem>>.pendingUploads: List<ImageUploadItem>
    get() {
        return this.value
    }

private val State<SharedContentDraft?>.sharedDraft: SharedContentDraft?
    get() {
        return this.value
    }

private val State<List<StickerPackUi>>.stickerPacks: List<StickerPackUi>
    get() {
        return this.value
    }

private val State<Boolean>.isStickerPanelOpen: Boolean
    get() {
        return this.value
    }

private val State<Boolean>.isSidebarOpen: Boolean
    get() {
        return this.value
    }

private val State<Boolean>.isNotificationsOn: Boolean
    get() {
        return this.value
    }

private val State<AppThemeMode>.themeMode: AppThemeMode
    get() {
        return this.value
    }

private val State<Boolean>.isLocked: Boolean
    get() {
        return this.value
    }

private val State<String>.searchQuery: String
    get() {
        return this.value
    }

private val State<String>.draftText: String
    get() {
        return this.value
    }

private val State<Boolean>.isOnboardingDone: Boolean
    get() {
        return this.value
    }

private val State<String>.pinnedCode: String
    get() {
        return this.value
    }

private val State<Boolean>.isReconnecting: Boolean
    get() {
        return this.value
    }

/**
 * Typed with the socket service's nested invite class, matching the groupInvite flow observed in
 * RootNav.
 */
private val State<SocketService.GroupCallInvite?>.groupCallInvite: SocketService.GroupCallInvite?
    get() {
        return this.value
    }

private val State<List<RoomSummary>>.roomList: List<RoomSummary>
    get() {
        return this.value
    }

private val State<RoomSummary?>.selectedRoom: RoomSummary?
    get() {
        return this.value
    }

private val State<List<RoomMember>>.roomMembers: List<RoomMember>
    get() {
        return this.value
    }

private val State<List<RoomMessage>>.roomMessages: List<RoomMessage>
    get() {
        return this.value
    }

private val State<RoomCallInvitePrefs?>.callInvitePrefs: RoomCallInvitePrefs?
    get() {
        return this.value
    }

private val State<Boolean>.isTyping: Boolean
    get() {
        return this.value
    }

private val State<String?>.typingUser: String?
    get() {
        return this.value
    }

private val State<RoomMessage?>.pinnedMessage: RoomMessage?
    get() {
        return this.value
    }

private val State<RoomMessage?>.editingMessage: RoomMessage?
    get() {
        return this.value
    }

private val State<String>.draftRoomText: String
    get() {
        return this.value
    }

private val State<Boolean>.isLoadingRooms: Boolean
    get() {
        return this.value
    }

private val State<String?>.lastError: String?
    get() {
        return this.value
    }

private val State<Boolean>.isUploading: Boolean
    get() {
        return this.value
    }

private val State<String?>.uploadLabel: String?
    get() {
        return this.value
    }

private val State<Boolean>.isOffline: Boolean
    get() {
        return this.value
    }

private val State<String?>.statusLine: String?
    get() {
        return this.value
    }

/**
 * Typed with the socket service's nested upgrade-request class.
 */
private val State<SocketService.VideoUpgradeRequest?>.videoUpgradeRequest: SocketService.VideoUpgradeRequest?
    get() {
        return this.value
    }

private val State<Boolean>.isUpgradeDialogShown: Boolean
    get() {
        return this.value
    }

private val State<List<ContactBuddy>>.contacts: List<ContactBuddy>
    get() {
        return this.value
    }

private val State<UserSettings?>.userSettings: UserSettings?
    get() {
        return this.value
    }

private val State<List<StoryFeed>>.storyFeeds: List<StoryFeed>
    get() {
        return this.value
    }

private val State<List<LinkedDevice>>.linkedDevices: List<LinkedDevice>
    get() {
        return this.value
    }

private val State<Boolean>.isDeviceSheetOpen: Boolean
    get() {
        return this.value
    }

/**
 * Reads and writes intValue directly, so assigning through this property updates the same state
 * that the tab and pager effects observe.
 */
private var MutableIntState.selectedTab: Int
    get() {
        return intValue
    }
    set(newValue) {
        intValue = newValue
    }

/**
 * Gets and sets the wrapped callback as it is. On a holder such as mediaPermissionCallbackState,
 * assigning null clears the pending action.
 */
private var MutableState<(() -> Unit)?>.onDismiss: (() -> Unit)?
    get() {
        return value
    }
    set(newValue) {
        value = newValue
    }
