package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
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
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import org.webrtc.VideoTrack

// Small readers that unwrap Compose state values, and two writers.

private val State<ActiveCall?>.activeCall: ActiveCall?
    get() {
        // Each reader returns the current snapshot value. When called inside composition, the
        // caller subscribes to this state and recomposes when it changes.
        return this.value
    }

/**
 * The receiver type alone picks which reader applies. Any State<Boolean> accepts any of the
 * Boolean reader names, so the name says nothing about which state is passed in.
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

/**
 * Both track readers return null while no track is set, so callers must handle the absent case.
 */
private val State<VideoTrack?>.remoteVideoTrack: VideoTrack?
    get() {
        return this.value
    }

private val State<VideoTrack?>.localVideoTrack: VideoTrack?
    get() {
        return this.value
    }

/**
 * The same holds for State<String?>: selectedRoomId, typingUser, lastError, uploadLabel and
 * statusLine all resolve against any nullable-String state.
 */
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

/**
 * Returns the list held in the state as is; an empty list means nothing is pending.
 */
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

/**
 * Like the other String readers, this can be an empty string and never null.
 */
private val State<String>.pinnedCode: String
    get() {
        return this.value
    }

private val State<Boolean>.isReconnecting: Boolean
    get() {
        return this.value
    }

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
 * Uses intValue rather than value so the Int is never boxed. A write notifies every reader of this
 * state, so tab-dependent UI recomposes.
 */
private var MutableIntState.selectedTab: Int
    get() {
        return intValue
    }
    set(newValue) {
        intValue = newValue
    }

/**
 * Whatever lambda is stored here is what callers invoke later, so it must still be valid whenever
 * they read it.
 */
private var MutableState<(() -> Unit)?>.onDismiss: (() -> Unit)?
    get() {
        return value
    }
    set(newValue) {
        // Null means no handler is installed. Under the default equality policy, a write that
        // differs from the current value notifies readers of this state.
        value = newValue
    }
