package com.vallaria.messenger.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser

/**
 * Binds the view model and hoisted UI state to the pager pages; one instance serves every page
 * index.
 */
@Suppress("ktlint:standard:function-naming")
internal class RootNavPageContent(
    private val vm: AppViewModel,
    private val flatContacts: List<ContactBuddy>,
    private val selectedTab: MutableIntState,
    private val showAppearance: MutableState<Boolean>,
    private val callLogItems: State<List<CallLogItem>>,
    private val user: State<YoyoUser>,
    private val contactListItems: State<List<ContactListItem>>,
    private val stories: State<List<StoryFeed>>,
    private val status: State<String>,
    private val authenticated: State<Boolean>,
    private val addContactBusy: State<Boolean>,
    private val addContactError: State<String>,
    private val addContactSuccess: State<Boolean>,
    private val pendingAddContactYahooId: State<String>,
    private val rooms: State<List<RoomSummary>>,
    private val createRoomBusy: State<Boolean>,
    private val createRoomError: State<String>,
    private val autoSave: State<Boolean>,
    private val privacySettings: State<UserSettings>,
    private val profileBusy: State<Boolean>,
    private val profileBanner: State<String>,
    private val blockedContacts: State<List<ContactBuddy>>,
    private val showPrivacy: MutableState<Boolean>,
    private val showDevices: MutableState<Boolean>,
    private val showChatSettings: MutableState<Boolean>,
    private val showFeedbackDialog: MutableState<Boolean>,
    private val mediaPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val mediaPermissionCallback: MutableState<() -> Unit>,
) {
    // Draws the screen for one pager page. It reads each State's value here, so only the page
    // being drawn subscribes to its own state.
    @Composable
    operator fun invoke(
        pagerScope: PagerScope,
        page: Int,
    ) {
        // Page order is 0 calls, 1 contacts, 2 rooms, 3 stories. Any other index, including a
        // negative one, falls through to settings.
        when (page) {
            // Calls pass the buddy id, which may be null, along with the room id, so a call can
            // start from the room alone.
            0 ->
                CallsScreen(
                    calls = callLogItems.value,
                    onStartCall = { callLogItem, video ->
                        vm.startCallTo(callLogItem.buddy?.userId, callLogItem.summary.roomId, video)
                    },
                    onOpenRoom = { callLogItem ->
                        vm.openRoom(callLogItem.summary.roomId)
                    },
                )

            // Story creation callbacks here match those on the stories page, so both pages create
            // stories the same way.
            1 ->
                ContactsScreen(
                    user = user.value,
                    contacts = contactListItems.value,
                    stories = stories.value,
                    status = status.value,
                    authenticated = authenticated.value,
                    addContactBusy = addContactBusy.value,
                    addContactError = addContactError.value,
                    addContactSuccess = addContactSuccess.value,
                    pendingAddContactYahooId = pendingAddContactYahooId.value,
                    onAddContact = vm::addContact,
                    onRemoveContact = vm::unfriendContact,
                    onCreateGroup = vm::createGroup,
                    onSelfTest = vm::runSelfTest,
                    onCreateTextStory = { text, privacy, audienceIds, selection ->
                        // The second parameter of createTextStory keeps its default value
                        vm.createTextStory(
                            text,
                            privacy = privacy,
                            audienceIds = audienceIds,
                            music = selection,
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
                    onSendStoryReply = vm::sendStoryReply,
                    onOpenDirect = vm::openDirect,
                    onMarkStorySeen = vm::markStorySeen,
                    onFinishStoryViewing = vm::finishStoryViewing,
                    onAttachMediaGallery = vm::attachMediaGallery,
                    onAttachMediaCamera = vm::attachMediaCamera,
                    onAttachDocument = vm::attachDocument,
                    onAttachAudio = vm::attachAudio,
                    onAttachContact = vm::attachContact,
                    onVerifyKeys = vm::verifyEncryptionKeys,
                    onRegeneratePrekeys = vm::regeneratePrekeys,
                    onAcceptLatestFriendInvite = vm::acceptLatestFriendInviteContact,
                    onDenyLatestFriendInvite = vm::denyLatestFriendInviteContact,
                    onDismissAddContactFeedback = vm::clearAddContactState,
                    onDeleteStory = vm::deleteStory,
                    onStartCallTo = vm::startCallTo,
                )

            2 ->
                RoomsScreen(
                    rooms = rooms.value,
                    createRoomBusy = createRoomBusy.value,
                    createRoomError = createRoomError.value,
                    onCreateRoom = vm::createRoom,
                    onCreateRoomAndInvite = vm::createRoomAndInvite,
                    onJoinRoom = vm::joinRoom,
                    onForgetRoom = vm::forgetRoom,
                    onDismissCreateRoomError = vm::clearCreateRoomError,
                )

            // Uses the flat contact list given at construction, not contactListItems, so this page
            // does not follow updates to that state.
            3 ->
                StoriesPage(
                    user = user.value,
                    stories = stories.value,
                    contacts = flatContacts,
                    onRefreshStories = vm::refreshStories,
                    onCreateTextStory = { text, privacy, audienceIds, selection ->
                        // The second parameter of createTextStory keeps its default value
                        vm.createTextStory(
                            text,
                            privacy = privacy,
                            audienceIds = audienceIds,
                            music = selection,
                        )
                    },
                    onCreateImageStory = { bytes, fileName, mimeType, caption, privacy, ids, selection ->
                        vm.createImageStory(
                            bytes,
                            fileName,
                            mimeType,
                            caption,
                            privacy,
                            ids,
                            selection,
                        )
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
                    onSendStoryReply = vm::sendStoryReply,
                    onDeleteStory = vm::deleteStory,
                    onOpenDirect = vm::openDirect,
                    onMarkStorySeen = vm::markStorySeen,
                    onFinishStoryViewing = vm::finishStoryViewing,
                    onAddStoryContent = vm::addStoryContent,
                )

            else -> {
                // Reads every settings value once per composition, so SettingsScreen gets one
                // consistent snapshot.
                val settingsUser = user.value
                val autoSaveOn = autoSave.value
                val settings = privacySettings.value
                val busy = profileBusy.value
                val banner = profileBanner.value
                val blocked = blockedContacts.value
                // Keyed on selectedTab so the lambda keeps its identity across recompositions.
                // Editing the profile switches to tab index 1.
                val onEditProfile = remember(selectedTab) { { selectedTab.intValue = 1 } }
                // Keyed on the state holder, so a new holder gives a new lambda and the old one is
                // never written.
                val onShowAppearance = remember(showAppearance) { { showAppearance.value = true } }
                // Has no key, so it keeps the showFeedbackDialog captured at first composition.
                val onShowFeedback = remember { { showFeedbackDialog.value = true } }
                SettingsScreen(
                    user = settingsUser,
                    autoSave = autoSaveOn,
                    privacySettings = settings,
                    profileBusy = busy,
                    profileBanner = banner,
                    blockedContacts = blocked,
                    appLockEnabled = vm.isAppLockEnabled(),
                    appLockDelayMinutes = vm.appLockTimeoutMinutes(),
                    onSetAppLock = vm::setAppLockEnabled,
                    onLogout = vm::logout,
                    onEditProfile = onEditProfile,
                    onShowPrivacy = {
                        vm.clearProfileBanner()
                        showPrivacy.value = true
                    },
                    onShowDevices = {
                        vm.loadLinkedDevices()
                        showDevices.value = true
                    },
                    onShowAppearance = onShowAppearance,
                    onShowChatSettings = {
                        vm.clearChatSettingsNotice()
                        showChatSettings.value = true
                    },
                    onShowFeedback = onShowFeedback,
                    onDismissProfileBanner = vm::clearProfileBanner,
                    onSavePrivacySettings = { toSave, originalSnapshot -> vm.savePrivacySettings(toSave, originalSnapshot) },
                    onAutoSaveChanged = vm::setAutoSaveMedia,
                    onUnblockContact = vm::unblockContact,
                    onDeleteAccountAndData = vm::deleteAccountAndData,
                    onChangeEmail = vm::requestEmailOtp,
                    onChangePhone = vm::changePhone,
                    onChangePassword = vm::changePassword,
                    onClearAllMessages = vm::clearAllChats,
                    onExportAccountBackup = vm::createDeviceBackup,
                    onImportAccountBackup = vm::importAccountBackup,
                    onAvatarGallery = vm::uploadAvatar,
                    onRequestMediaPermission = { onGranted ->
                        val permissions =
                            buildList {
                                // READ_MEDIA_IMAGES is always requested. Below API 33
                                // READ_EXTERNAL_STORAGE is added too, so the array holds one or
                                // two entries.
                                add(Manifest.permission.READ_MEDIA_IMAGES)
                                // TIRAMISU is API 33, the level that brought in the granular media
                                // permissions.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                    add(Manifest.permission.READ_EXTERNAL_STORAGE)
                                }
                            }.toTypedArray()
                        val allGranted =
                            permissions.all { perm ->
                                ContextCompat.checkSelfPermission(context, perm) ==
                                    PackageManager.PERMISSION_GRANTED
                            }
                        if (allGranted) {
                            // Everything is already granted, so the action runs at once without
                            // launching the system dialog.
                            onGranted()
                        } else {
                            // Run the action once the permission request comes back granted
                            mediaPermissionCallback.value = onGranted
                            // The callback is stored before launch so it is set when the result
                            // arrives. Only one callback is kept, and a second request before the
                            // result overwrites the first.
                            mediaPermissionLauncher.launch(permissions)
                        }
                    },
                )
            }
        }
    }
}
