/*
 * Renders one page of the root pager by choosing a screen from the page index and wiring that
 * screen's callbacks to AppViewModel. The constructor takes the view model, the State holders the
 * screens read, and the mutable flags and tab index that callbacks write. invoke reads each
 * State's value while composing, so Compose recomposes the page when a value it read changes.
 * Callbacks are method references on vm, small lambdas that reshape arguments, or RootNav and
 * Action objects built around vm or the mutable holders. Pages 0 to 3 are fixed screens, and any
 * other index shows settings.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser

/**
 * Collects everything the pages need so that one instance can be invoked for whichever page is
 * showing. The State fields are only read here. The mutable fields (selectedTab, showAppearance,
 * showPrivacy, showDevices, showChatSettings, showFeedbackDialog, mediaPermissionCallback) are
 * passed to callback objects, which lets those objects change state the caller owns. flatContacts
 * is a plain list rather than a State, so a changed contact list reaches the Stories page only
 * through a new instance. context and mediaPermissionLauncher are used only to build the
 * media-permission callback.
 */
@Suppress("ktlint:standard:function-naming")
internal class RootNavPageContent(
    private val vm: AppViewModel,
    private val flatContacts: List<ContactBuddy>,
    private val selectedTab: MutableIntState,
    private val showAppearance: MutableState<Boolean>,
    private val callLogItems: State<List<CallLogItem>>,
    private val user: State<YoyoUser?>,
    private val contactListItems: State<List<ContactListItem>>,
    private val stories: State<List<StoryFeed>>,
    private val status: State<String>,
    private val authenticated: State<Boolean>,
    private val addContactBusy: State<Boolean>,
    private val addContactError: State<String?>,
    private val addContactSuccess: State<Boolean>,
    private val pendingAddContactYahooId: State<String?>,
    private val rooms: State<List<RoomSummary>>,
    private val createRoomBusy: State<Boolean>,
    private val createRoomError: State<String?>,
    private val autoSave: State<Boolean>,
    private val privacySettings: State<UserSettings?>,
    private val profileBusy: State<Boolean>,
    private val profileBanner: State<String?>,
    private val blockedContacts: State<List<ContactBuddy>>,
    private val showPrivacy: MutableState<Boolean>,
    private val showDevices: MutableState<Boolean>,
    private val showChatSettings: MutableState<Boolean>,
    private val showFeedbackDialog: MutableState<Boolean>,
    private val mediaPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val mediaPermissionCallback: MutableState<(() -> Unit)?>,
) {
    // Only the State values read by the branch that runs are read during this composition, so
    // those are the values that drive recomposition of the current page. Every callback object and
    // lambda below is created anew each time the page composes.
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Page index maps to screen as follows: 0 is calls, 1 is contacts, 2 is rooms, 3 is
        // stories, and anything else, for example 4 or -1, is settings. callLogItems and status
        // are each read by more than one page, so those pages show the same values.
        when (page) {
            // A call-log row opens the chat with its peer, and its button calls the peer back.
            0 ->
                CallsScreen(
                    calls = callLogItems.value,
                    onCall = vm::startOutgoing,
                    onOpenChat = RootNavOpenChat(vm),
                    onClear = vm::clearCallLog,
                )

            // The Contacts page takes the largest set of callbacks, and several of them share a
            // view-model method. onOpenChat and onOpenDirect both call openChatWith. onStartCallTo
            // calls startOutgoing, like onCall on the Calls page. All four media attach callbacks
            // (gallery, camera, document, audio) call attachMedia. vm.socket is passed directly
            // rather than through a State. Story creation here uses inline lambdas that forward
            // straight to vm, while the Stories page uses Action objects. onMarkStorySeen uses the
            // same RootNavMarkStoryViewed wrapper as the Stories page.
            1 ->
                ContactsScreen(
                    user = user.value,
                    contacts = contactListItems.value,
                    stories = stories.value,
                    status = status.value,
                    authenticated = authenticated.value,
                    socket = vm.socket,
                    callLog = callLogItems.value,
                    addContactBusy = addContactBusy.value,
                    addContactError = addContactError.value,
                    addContactSuccess = addContactSuccess.value,
                    pendingAddContactYahooId = pendingAddContactYahooId.value,
                    onOpenChat = vm::openChatWith,
                    onOpenMessage = vm::openMessageLocation,
                    onSearchMessages = vm::searchAccessibleMessages,
                    onSendMessage = vm::sendDirectMessage,
                    onSearchDirectory = vm::searchDirectory,
                    onAddContact = vm::addContact,
                    onRemoveContact = vm::unfriendContact,
                    onImportYahooContacts = vm::importYahooContacts,
                    onSetChatSettings = vm::setContactSettings,
                    onBlock = vm::blockContact,
                    onUnblock = vm::unblockContact,
                    onCreateGroup = vm::createGroupOnServer,
                    onDeleteChats = vm::deleteChats,
                    onAvailabilityChange = vm::saveAvailabilityStatus,
                    onConsumePendingAddContact = vm::consumePendingAddContactYahooId,
                    onSelfTest = vm::runSelfTest,
                    onCreateTextStory = { text, privacy, audienceIds, selection ->
                        // The second parameter of createTextStory keeps its default value
                        vm.createTextStory(
                            text,
                            privacy = privacy,
                            audienceIds = audienceIds,
                            selection = selection,
                        )
                    },
                    onCreateImageStory = { bytes, fileName, mimeType, caption, privacy, ids, selection ->
                        vm.createImageStory(bytes, fileName, mimeType, caption, privacy, ids, selection)
                    },
                    onCreateVideoStory = { bytes, fileName, mimeType, caption, videoLength, privacy, ids, selection ->
                        vm.createVideoStory(
                            bytes,
                            fileName,
                            mimeType,
                            caption,
                            videoLength,
                            privacy,
                            ids,
                            selection,
                        )
                    },
                    onUpdateStoryPrivacy = vm::updateStoryPrivacy,
                    onSendStoryReply = vm::replyStory,
                    onOpenDirect = vm::openChatWith,
                    onMarkStorySeen = RootNavMarkStoryViewed(vm),
                    onAttachMediaGallery = vm::attachMedia,
                    onAttachMediaCamera = vm::attachMedia,
                    onAttachDocument = vm::attachMedia,
                    onAttachAudio = vm::attachMedia,
                    onAttachContact = vm::shareContactToRecipient,
                    onVerifyKeys = vm::verifyEncryptionKeys,
                    onDismissAddContactFeedback = vm::clearAddContactState,
                    onDeleteStory = vm::deleteStory,
                    onStartCallTo = vm::startOutgoing,
                )

            // Every Rooms callback is a direct method reference on vm. For example, onLogout here
            // calls vm.logout directly, while the Settings page goes through RootNavLogout.
            2 ->
                RoomsScreen(
                    rooms = rooms.value,
                    createRoomBusy = createRoomBusy.value,
                    createRoomError = createRoomError.value,
                    status = status.value,
                    onCreateRoom = vm::createRoom,
                    onCreateRoomAndInvite = vm::createRoomAndInvite,
                    onOpenRoom = vm::openRoom,
                    onRequestJoin = vm::requestJoinRoom,
                    onJoinRoom = vm::joinRoomById,
                    onJoinPrivateRoom = vm::joinPrivateRoom,
                    onSearchRooms = vm::searchRooms,
                    onLoadPublicRooms = vm::loadPublicRooms,
                    onLoadMyRooms = vm::loadMyRooms,
                    onForgetRoom = vm::forgetRoom,
                    onDismissCreateRoomError = vm::clearCreateRoomError,
                    onLogout = vm::logout,
                )

            // The Stories page gets flatContacts, which is fixed for this instance, rather than
            // the State-backed contactListItems used by the Contacts page. All of its callbacks
            // are Action or RootNav objects built around vm, except onRefresh and onDeleteStory,
            // which are method references.
            3 ->
                StoriesPage(
                    user = user.value,
                    stories = stories.value,
                    contacts = flatContacts,
                    onRefresh = vm::loadStories,
                    onCreateTextStory = CreateTextStoryAction(vm),
                    onCreateImageStory = CreateImageStoryAction(vm),
                    onCreateVideoStory = CreateVideoStoryAction(vm),
                    onUploadStoryMusic = UploadStoryMusicAction(vm),
                    onLoadStorySounds = LoadStorySoundsAction(vm),
                    onReactToStory = ReactToStoryAction(vm),
                    onReshareStory = ReshareStoryAction(vm),
                    onLoadStoryViewers = LoadStoryViewersAction(vm),
                    onMarkViewed = RootNavMarkStoryViewed(vm),
                    onDeleteStory = vm::deleteStory,
                )

            else -> {
                // appLockEnabled and appLockDelayMinutes come from direct calls on vm each time
                // this branch composes, not from State fields. The privacy, devices and
                // chat-settings callbacks take both vm and their flag, while the appearance and
                // feedback callbacks take only their flag. onChangeEmail and onRequestEmailOtp
                // each get their own RootNavRequestEmailOtp built from the same vm, so both behave
                // the same. onSavePrivacySettings drops its second argument and sends only
                // showLastSeen, showOnlineStatus, showReadReceipts and photoVisibility, so no
                // other field of the edited settings is saved through it.
                SettingsScreen(
                    user = user.value,
                    autoSave = autoSave.value,
                    privacySettings = privacySettings.value,
                    profileBusy = profileBusy.value,
                    profileBanner = profileBanner.value,
                    blockedContacts = blockedContacts.value,
                    appLockEnabled = vm.isAppLockEnabled(),
                    appLockDelayMinutes = vm.appLockTimeoutMinutes(),
                    status = status.value,
                    onSetAppLock = RootNavSetAppLockEnabled(vm),
                    onSetAppLockTimeout = RootNavSetAppLockTimeoutMinutes(vm),
                    onLogout = RootNavLogout(vm),
                    // Status lives at the top of the Chats tab, so editing it switches there.
                    onEditProfile = RootNavSelectChatsTab(selectedTab),
                    onShowPrivacy = RootNavShowPrivacy(vm, showPrivacy),
                    onShowDevices = RootNavShowDevices(vm, showDevices),
                    onShowAppearance = RootNavShowAppearance(showAppearance),
                    onShowChatSettings = RootNavShowChatSettings(vm, showChatSettings),
                    onShowFeedback = RootNavShowFeedback(showFeedbackDialog),
                    onLoadProfile = RootNavLoadProfile(vm),
                    onLoadBlockedContacts = RootNavLoadBlockedContacts(vm),
                    onDismissProfileBanner = RootNavClearProfileBanner(vm),
                    onUpdateDisplayName = RootNavUpdateDisplayName(vm),
                    onAvatarGallery = RootNavUploadAvatar(vm),
                    onRequestMediaPermission = RootNavRequestMediaPermission(mediaPermissionLauncher, context, mediaPermissionCallback),
                    // The privacy fields of the edited settings are saved as the Privacy screen
                    // saves them.
                    onSavePrivacySettings = { toSave, _ ->
                        vm.savePrivacySettings(toSave.showLastSeen, toSave.showOnlineStatus, toSave.showReadReceipts, toSave.photoVisibility)
                    },
                    onSaveNotificationSettings = RootNavSaveNotificationSettings(vm),
                    onAutoSaveChanged = RootNavSetAutoSaveMedia(vm),
                    onUnblockContact = RootNavUnblockContact(vm),
                    onDeleteAccountAndData = vm::deleteAccountAndData,
                    onChangeEmail = RootNavRequestEmailOtp(vm),
                    onRequestEmailOtp = RootNavRequestEmailOtp(vm),
                    onVerifyEmailOtp = RootNavVerifyEmailOtp(vm),
                    onChangePhone = vm::changePhone,
                    onChangePassword = RootNavChangePassword(vm),
                    onClearAllMessages = vm::clearAllChats,
                    onExportAccountBackup = vm::createDeviceBackup,
                    onImportAccountBackup = vm::importAccountBackup,
                )
            }
        }
    }
}
