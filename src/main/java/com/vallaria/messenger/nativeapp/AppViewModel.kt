package com.vallaria.messenger.nativeapp

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ApiException
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatBackupService
import com.vallaria.messenger.nativeapp.data.AppPreferences
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.BuzzEvent
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.E2eeManager
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.data.FileMeta
import com.vallaria.messenger.nativeapp.data.ImageSendRequest
import com.vallaria.messenger.nativeapp.data.ImageUploadItem
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import com.vallaria.messenger.nativeapp.data.MediaSaveService
import com.vallaria.messenger.nativeapp.data.ReplyQuote
import com.vallaria.messenger.nativeapp.data.RoomCallInvitePrefs
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.SharedContactMeta
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.approveLinkedDevice
import com.vallaria.messenger.nativeapp.data.createRoom
import com.vallaria.messenger.nativeapp.data.db.PendingMessageEntity
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import com.vallaria.messenger.nativeapp.data.db.toChatMessage
import com.vallaria.messenger.nativeapp.data.computeCallId
import com.vallaria.messenger.nativeapp.data.createStoryImage
import com.vallaria.messenger.nativeapp.data.createStoryText
import com.vallaria.messenger.nativeapp.data.createStoryVideo
import com.vallaria.messenger.nativeapp.data.db.toEntity
import com.vallaria.messenger.nativeapp.data.db.toRoomMessage
import com.vallaria.messenger.nativeapp.data.db.toSummary
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.data.submitFeedback
import com.vallaria.messenger.nativeapp.data.updateSettings
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.data.updateRoomCallInvitePrefs
import com.vallaria.messenger.nativeapp.data.db.AppDatabase
import com.vallaria.messenger.nativeapp.data.registerStorySound
import com.vallaria.messenger.nativeapp.data.reshareStory
import com.vallaria.messenger.nativeapp.media.RingbackPlayer
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import com.vallaria.messenger.nativeapp.ui.StickerPackUi
import com.vallaria.messenger.nativeapp.ui.StickerUi
import com.vallaria.messenger.nativeapp.webrtc.AudioRouter
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.VideoTrack

/**
 * Value is in milliseconds: 5_000 ms is 5 seconds.
 */
private const val AUTH_RECOVERY_MIN_INTERVAL_MS = 5_000L

/**
 * The app's one view model. MainActivity creates it with viewModels(), so it takes only the
 * Application and reads the services YoyoApp built. Collectors and helpers of this package write
 * its underscore flows, so those are internal.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as YoyoApp

    internal val session: SessionStore = app.session
    internal val api: ApiClient = app.api
    internal val e2ee: E2eeManager = app.e2ee
    val socket: SocketService = app.socket
    val webrtc: WebRTCManager = app.webrtc
    internal val audio: AudioRouter = app.audio
    internal val db: AppDatabase = app.db
    internal val contactDao = db.contactDao()
    internal val messageDao = db.messageDao()
    internal val pendingMessageDao = db.pendingMessageDao()
    internal val roomMessageDao = db.roomMessageDao()
    internal val roomCacheDao = db.roomCacheDao()
    internal val prefs = AppPreferences(application)

    // ── State shared by every area ──────────────────────────────────────────

    internal val _user = MutableStateFlow(session.loadUser())
    val user: StateFlow<YoyoUser?> = _user.asStateFlow()

    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun clearError() {
        _errorMessage.value = null
    }

    /** Peer id of the open 1:1 chat; null when none is open. */
    @Volatile internal var activeChatId: Int? = null

    /** Id of the open room; null when none is open. */
    @Volatile internal var activeRoomId: Int? = null

    /** Set by onAppForeground / onAppBackground. */
    @Volatile internal var appInForeground = false

    internal val _openChat = MutableStateFlow<ContactBuddy?>(null)
    val openChat: StateFlow<ContactBuddy?> = _openChat.asStateFlow()

    internal val _chatMessages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val chatMessages: StateFlow<List<ChatMessage>> = _chatMessages.asStateFlow()

    /** Null until loadProfile has read the settings. */
    internal val _privacySettings = MutableStateFlow<UserSettings?>(null)
    val privacySettings: StateFlow<UserSettings?> = _privacySettings.asStateFlow()

    internal val _activeCall = MutableStateFlow<ActiveCall?>(null)
    val activeCall: StateFlow<ActiveCall?> = _activeCall.asStateFlow()

    internal val _pendingSharedContent = MutableStateFlow<SharedContentDraft?>(null)
    val pendingSharedContent: StateFlow<SharedContentDraft?> = _pendingSharedContent.asStateFlow()

    internal val _profileBanner = MutableStateFlow<String?>(null)
    val profileBanner: StateFlow<String?> = _profileBanner.asStateFlow()

    internal val _chatSettingsNotice = MutableStateFlow<String?>(null)
    val chatSettingsNotice: StateFlow<String?> = _chatSettingsNotice.asStateFlow()

    // ── Session/auth ────────────────────────────────────────────────────────

    /** Elapsed-realtime of the last auth recovery, for AUTH_RECOVERY_MIN_INTERVAL_MS. */
    private var lastAuthRecoveryAt = 0L

    private val _isLoggedIn = MutableStateFlow(session.hasSession())
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    val statusLabel: StateFlow<String> = socket.statusLabel
    val authenticated: StateFlow<Boolean> = socket.authenticated

    private val _profileBusy = MutableStateFlow(false)
    val profileBusy: StateFlow<Boolean> = _profileBusy.asStateFlow()

    fun login(yahooId: String, password: String) {
        signIn("/api/auth/login", JSONObject().put("yahooId", yahooId.trim()).put("password", password))
    }

    fun register(yahooId: String, password: String, displayName: String) {
        signIn(
            "/api/auth/register",
            JSONObject().put("yahooId", yahooId.trim()).put("password", password).put("displayName", displayName.trim()),
        )
    }

    /** Login and register: the reply's session is persisted, then the socket and E2EE start. */
    private fun signIn(path: String, body: JSONObject) {
        if (_isBusy.value) return
        _isBusy.value = true
        _errorMessage.value = null
        viewModelScope.launch {
            try {
                val auth = api.postAuth(path, body, persist = true)
                _user.value = auth.user
                _isLoggedIn.value = true
                startSession(auth.accessToken, auth.user.id)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _isBusy.value = false
            }
        }
    }

    /** Connects the socket with the stored token and readies this device's E2EE keys. */
    private fun startSession(accessToken: String, userId: Int) {
        socket.connect(accessToken, userId)
        viewModelScope.launch { runCatching { e2ee.ensureReady(userId) } }
    }

    /**
     * Runs on each foreground while signed in: refreshes the user (the API client renews an
     * expired token on the way) and connects the socket when it has no live session. A refused
     * session signs out.
     */
    fun bootstrapSession() {
        if (!session.hasSession()) return
        viewModelScope.launch {
            try {
                val me = api.fetchMe()
                session.saveUser(me)
                _user.value = me
                val token = session.accessToken
                when {
                    socket.authenticated.value -> Unit
                    socket.connected.value -> socket.ensureConnected()
                    !token.isNullOrBlank() -> startSession(token, me.id)
                }
            } catch (e: ApiException) {
                if (e.code == 401) logout() else socket.ensureConnected()
            } catch (_: Exception) {
                // Offline: the socket keeps retrying on its own.
                socket.ensureConnected()
            }
        }
    }

    /** Pull to refresh: a fresh connect when the socket has no session, else a presence refresh. */
    fun refreshConnection() {
        val token = session.accessToken
        if (!socket.connected.value && !token.isNullOrBlank()) {
            socket.connect(token, _user.value?.id)
        } else {
            socket.ensureConnected()
        }
    }

    fun onAppForeground() {
        appInForeground = true
        if (socket.authenticated.value) socket.emitPresence(true, activeChatId, activeRoomId)
    }

    fun onAppBackground() {
        appInForeground = false
        if (socket.authenticated.value) socket.emitPresence(false, activeChatId, activeRoomId)
    }

    /**
     * Ends the session on the server and on this device: the device's E2EE key is revoked, the
     * socket closed, the stored tokens and user wiped, and every cached table emptied.
     */
    fun logout() {
        viewModelScope.launch {
            // The device key goes first: the server accepts no call once the session has ended.
            runCatching { e2ee.revokeMyDeviceKey() }
            runCatching { api.logout(session.refreshToken.orEmpty()) }
            clearLocalData()
        }
    }

    private suspend fun clearLocalData() {
        e2ee.clearPersistedRoomKeys()
        if (_activeCall.value != null) hangupLocal(true)
        socket.disconnect()
        socket.setRoomsList(emptyList())
        socket.clearGroupInvite()
        session.clear()
        withContext(Dispatchers.IO) { db.clearAllTables() }
        prefs.clearPendingNotificationDeepLink()
        activeChatId = null
        activeRoomId = null
        _openChat.value = null
        _chatMessages.value = emptyList()
        _privacySettings.value = null
        _pendingSharedContent.value = null
        _profileBanner.value = null
        _linkedDevices.value = emptyList()
        _blockedContacts.value = emptyList()
        _pendingAddContactYahooId.value = null
        _exportedChatUri.value = null
        _chatSettingsNotice.value = null
        // The open chat's extras, uploads, stickers and rooms.
        _showContactInfo.value = false
        _pendingScrollMessageId.value = null
        _peerTyping.value = false
        _replyTo.value = null
        _forwardMsg.value = null
        _imageUploads.value = emptyList()
        _stickerPacks.value = emptyList()
        closeRoomChatLocalOnly()
        _createRoomError.value = null
        // Calls and stories.
        _showIncoming.value = false
        _callStatus.value = ""
        stopRingtone()
        _stories.value = emptyList()
        _user.value = null
        _isLoggedIn.value = false
    }

    /** Registers this device's FCM token for the signed-in user; no-op without Firebase. */
    internal fun registerFcmToken() {
        if (!session.hasSession()) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                viewModelScope.launch { runCatching { api.registerFcmToken(token) } }
            }
        }
    }

    /**
     * The socket rejected the token: trade the refresh token for new ones and reconnect, at most
     * once per AUTH_RECOVERY_MIN_INTERVAL_MS. A refused refresh signs the user out.
     */
    private fun recoverAuth() {
        val now = SystemClock.elapsedRealtime()
        if (lastAuthRecoveryAt != 0L && now - lastAuthRecoveryAt < AUTH_RECOVERY_MIN_INTERVAL_MS) return
        lastAuthRecoveryAt = now
        viewModelScope.launch {
            val refresh = session.refreshToken?.takeIf { it.isNotBlank() }
            try {
                if (refresh == null) throw ApiException("Sign in again", 401)
                val auth = api.postAuth("/api/auth/refresh", JSONObject().put("refreshToken", refresh), persist = true)
                _user.value = auth.user
                socket.connect(auth.accessToken, auth.user.id)
            } catch (e: ApiException) {
                if (e.code == 401) logout() else _errorMessage.value = e.message
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** Profile and settings of the signed-in user. */
    fun loadProfile() {
        profileCall {
            val bundle = api.fetchProfile()
            setUser(bundle.user)
            _privacySettings.value = bundle.settings
        }
    }

    fun clearProfileBanner() {
        _profileBanner.value = null
    }

    fun updateDisplayName(name: String) {
        profileCall {
            setUser(api.updateProfile(displayName = name.trim()))
            _profileBanner.value = "Display name updated"
        }
    }

    fun uploadAvatar(bytes: ByteArray, filename: String, mime: String) {
        profileCall {
            setUser(api.uploadAvatar(bytes, filename, mime))
            _profileBanner.value = "Profile photo updated"
        }
    }

    fun changePhone(phone: String) {
        profileCall {
            setUser(api.updateProfile(phone = phone.trim()))
            _profileBanner.value = "Phone number updated"
        }
    }

    fun changePassword(current: String, new: String) {
        profileCall {
            api.changePassword(current, new)
            _profileBanner.value = "Password changed"
        }
    }

    /** Sends a code to [email]; verifyEmailOtp confirms it. */
    fun requestEmailOtp(email: String) {
        profileCall {
            api.requestEmailOtp(email.trim())
            _profileBanner.value = "We sent a code to ${email.trim()}"
        }
    }

    fun verifyEmailOtp(code: String) {
        profileCall {
            setUser(api.verifyEmailOtp(code.trim()))
            _profileBanner.value = "Email verified"
        }
    }

    /** Deletes the account on the server, then everything this device holds for it. */
    fun deleteAccountAndData() {
        profileCall {
            api.deleteAccount()
            clearLocalData()
        }
    }

    private fun setUser(user: YoyoUser) {
        session.saveUser(user)
        _user.value = user
    }

    /** Runs a profile request under profileBusy; its failure shows as the banner. */
    private fun profileCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            _profileBusy.value = true
            try {
                block()
            } catch (e: Exception) {
                _profileBanner.value = e.message
            } finally {
                _profileBusy.value = false
            }
        }
    }

    /**
     * MainActivity: a tapped notification's chat or room is kept as the pending deep link, which
     * applyPendingNotificationDeepLink opens at once when the socket is signed in, else when it
     * signs in.
     */
    fun openFromNotification(peerId: Int, messageId: Int?, roomId: Int?) {
        prefs.savePendingNotificationDeepLink(peerId, messageId, roomId)
        if (socket.authenticated.value) applyPendingNotificationDeepLink()
    }

    /** MainActivity: a call notification was tapped, so the call shows as incoming in the app. */
    fun presentIncomingCallFromNotification(peerId: Int, fromName: String, isVideo: Boolean, fromYahooId: String) {
        socket.seedIncomingCall(
            IncomingCallInfo(
                fromId = peerId,
                fromYahooId = fromYahooId,
                fromName = fromName,
                callType = if (isVideo) CallKind.VIDEO else CallKind.AUDIO,
            ),
        )
        onAppForeground()
    }

    /** MainActivity: content shared into the app waits here until the user picks recipients. */
    fun stageSharedContent(draft: SharedContentDraft) {
        _pendingSharedContent.value = draft
    }

    private fun wireSession() {
        socket.onAuthFailed = { recoverAuth() }
    }

    // ── Contacts ────────────────────────────────────────────────────────────

    val contactGroups: StateFlow<Map<String, List<ContactBuddy>>> = socket.contactGroups

    /** The cached contacts in the order of the package's contact comparators. */
    val contactListItems: StateFlow<List<ContactListItem>> =
        ContactListFlow(contactDao.observeAll()).stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    internal val _addContactBusy = MutableStateFlow(false)
    val addContactBusy: StateFlow<Boolean> = _addContactBusy.asStateFlow()
    internal val _addContactError = MutableStateFlow<String?>(null)
    val addContactError: StateFlow<String?> = _addContactError.asStateFlow()
    internal val _addContactSuccess = MutableStateFlow(false)
    val addContactSuccess: StateFlow<Boolean> = _addContactSuccess.asStateFlow()

    private val _pendingAddContactYahooId = MutableStateFlow<String?>(null)
    val pendingAddContactYahooId: StateFlow<String?> = _pendingAddContactYahooId.asStateFlow()

    private val _blockedContacts = MutableStateFlow<List<ContactBuddy>>(emptyList())
    val blockedContacts: StateFlow<List<ContactBuddy>> = _blockedContacts.asStateFlow()

    /** Reads the contact groups over HTTP and hands them to the socket's contact state. */
    internal suspend fun refreshContactsFromApi() {
        if (!session.hasSession()) return
        try {
            socket.setContactGroups(api.fetchContacts())
        } catch (_: Exception) {
        }
    }

    /**
     * Stores every buddy of [groups] under its group name and drops the cached contacts the list
     * no longer holds. An empty map is the socket's cleared state between sessions, not a list.
     */
    internal suspend fun persistContactGroups(groups: Map<String, List<ContactBuddy>>) {
        if (groups.isEmpty()) return
        for ((groupName, buddies) in groups) {
            buddies.forEach { contactDao.upsertMeta(it.toEntity(groupName)) }
        }
        contactDao.reconcile(groups.values.flatten().map { it.id }.distinct())
    }

    /** Sends add_contact; AddContactSuccess/ErrorCollector end the busy state. */
    fun addContact(yahooId: String, groupName: String, nickname: String) {
        _addContactError.value = null
        _addContactSuccess.value = false
        if (!socket.authenticated.value) {
            _addContactError.value = "Not connected. Try again in a moment."
            return
        }
        _addContactBusy.value = true
        socket.emitAddContact(yahooId.trim(), groupName, nickname)
    }

    fun clearAddContactState() {
        _addContactBusy.value = false
        _addContactError.value = null
        _addContactSuccess.value = false
    }

    /** MainActivity: a profile share link asks to add [yahooId]; the Chats tab offers it. */
    fun openAddContactFromDeepLink(yahooId: String) {
        _pendingAddContactYahooId.value = yahooId
    }

    fun consumePendingAddContactYahooId() {
        _pendingAddContactYahooId.value = null
    }

    /** Removes the contact on both sides. */
    fun unfriendContact(contact: ContactBuddy) {
        contactCall {
            socket.setContactGroups(api.removeContact(contact.id))
            contactDao.deleteById(contact.id)
        }
    }

    fun blockContact(contact: ContactBuddy) {
        contactCall {
            socket.setContactGroups(api.setContactBlocked(contact.id, true))
            updateOpenChat(contact.id) { it.copy(blocked = true) }
            _blockedContacts.value = (_blockedContacts.value.filter { it.id != contact.id } + contact.copy(blocked = true))
        }
    }

    fun unblockContact(contact: ContactBuddy) {
        contactCall {
            socket.setContactGroups(api.setContactBlocked(contact.id, false))
            updateOpenChat(contact.id) { it.copy(blocked = false) }
            _blockedContacts.value = _blockedContacts.value.filter { it.id != contact.id }
        }
    }

    fun loadBlockedContacts() {
        contactCall { _blockedContacts.value = api.fetchBlockedContacts() }
    }

    fun togglePinContact(contact: ContactBuddy) {
        val pinned = contact.pinned != true
        contactCall {
            socket.setContactGroups(api.setContactPrefs(contact.id, pinned = pinned))
            updateOpenChat(contact.id) { it.copy(pinned = pinned) }
        }
    }

    fun toggleArchiveContact(contact: ContactBuddy) {
        val archived = contact.archived != true
        contactCall {
            socket.setContactGroups(api.setContactPrefs(contact.id, archived = archived))
            updateOpenChat(contact.id) { it.copy(archived = archived) }
        }
    }

    /**
     * Chat settings of one contact; null leaves a setting as it is. A mute lasts [muteDurationMs]
     * from now, or until unmuted when null.
     */
    fun setContactSettings(
        contact: ContactBuddy,
        pinned: Boolean?,
        muted: Boolean?,
        archived: Boolean?,
        muteDurationMs: Long? = null,
    ) {
        val mutedUntil = muteDurationMs?.takeIf { muted == true }?.let { Instant.now().plusMillis(it).toString() }
        contactCall {
            socket.setContactGroups(
                api.setContactPrefs(
                    contact.id, pinned = pinned, muted = muted, archived = archived, mutedUntil = mutedUntil,
                    clearMute = muted == true && mutedUntil == null,
                ),
            )
            updateOpenChat(contact.id) {
                it.copy(
                    pinned = pinned ?: it.pinned, muted = muted ?: it.muted, archived = archived ?: it.archived,
                    mutedUntil = if (muted != null) mutedUntil else it.mutedUntil,
                )
            }
        }
    }

    /** Mutes for [durationMs] from now, or until unmuted when null. */
    fun muteContact(contact: ContactBuddy, durationMs: Long?) {
        viewModelScope.launch { muteContact(durationMs, this@AppViewModel, contact) }
    }

    fun unmuteContact(contact: ContactBuddy) {
        contactCall {
            socket.setContactGroups(api.setContactPrefs(contact.id, muted = false, clearMute = true))
            updateOpenChat(contact.id) { it.copy(muted = false, mutedUntil = null) }
        }
    }

    fun blockCurrent() {
        _openChat.value?.let(::blockContact)
    }

    fun unfriendCurrent() {
        _openChat.value?.let(::unfriendContact)
    }

    fun togglePinCurrent() {
        _openChat.value?.let(::togglePinContact)
    }

    fun toggleArchiveCurrent() {
        _openChat.value?.let(::toggleArchiveContact)
    }

    fun reportUser(userId: Int, reason: String, details: String) {
        contactCall {
            api.reportUser(userId, reason, details)
            _errorMessage.value = "Report sent. Thank you."
        }
    }

    /** Adds each of [yahooIds] as a contact in "Friends", as the add-contact dialog does for one. */
    fun importYahooContacts(yahooIds: List<String>) {
        yahooIds.map { it.trim() }.filter { it.isNotEmpty() }.distinct().forEach { addContact(it, "Friends", "") }
    }

    /** Moves the contacts [contactIds] into the group [name], which the server makes when it is new. */
    fun createGroupOnServer(name: String, contactIds: List<Int>) {
        val group = name.trim()
        if (group.isEmpty() || contactIds.isEmpty()) return
        contactCall {
            var groups: Map<String, List<ContactBuddy>>? = null
            for (id in contactIds) groups = api.setContactGroup(id, group)
            groups?.let(socket::setContactGroups)
        }
    }

    /** Clears the chats with [contacts] on the server and here; the contacts stay. */
    fun deleteChats(contacts: List<ContactBuddy>) {
        contactCall { clearAllChats(contacts, this@AppViewModel) }
    }

    /** Finds users by Yahoo ID or name for the add-contact search. */
    fun searchDirectory(query: String, onResult: (List<ContactBuddy>) -> Unit) {
        if (query.isBlank()) {
            onResult(emptyList())
            return
        }
        contactCall { onResult(api.searchUsers(query.trim())) }
    }

    private fun updateOpenChat(contactId: Int, change: (ContactBuddy) -> ContactBuddy) {
        _openChat.value?.takeIf { it.id == contactId }?.let { _openChat.value = change(it) }
    }

    /** Runs a contact request; its failure shows as the error message. */
    private fun contactCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    private fun wireContacts() {
        viewModelScope.launch { socket.contactGroups.collect(ContactGroupsCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.contactError.collect(AddContactErrorCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.contactAddedEvent.collect(AddContactSuccessCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageError.collect(OpenChatBlockCollector(this@AppViewModel)) }
    }

    // ── Settings/privacy ────────────────────────────────────────────────────

    private val _themeMode = MutableStateFlow(
        AppThemeMode.entries.firstOrNull { it.name.equals(prefs.themeMode, ignoreCase = true) } ?: AppThemeMode.DARK,
    )
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    private val _enterSendsMessage = MutableStateFlow(prefs.enterSendsMessage)
    val enterSendsMessage: StateFlow<Boolean> = _enterSendsMessage.asStateFlow()

    private val _autoSaveMedia = MutableStateFlow(prefs.autoSaveMedia)
    val autoSaveMedia: StateFlow<Boolean> = _autoSaveMedia.asStateFlow()

    private val _keepChatsArchived = MutableStateFlow(prefs.keepChatsArchived)
    val keepChatsArchived: StateFlow<Boolean> = _keepChatsArchived.asStateFlow()

    private val _exportedChatUri = MutableStateFlow<String?>(null)
    val exportedChatUri: StateFlow<String?> = _exportedChatUri.asStateFlow()

    /** What refreshPermissions last read: may the app post notifications, record, film. */
    @Volatile internal var notificationsAllowed = false
    @Volatile internal var microphoneAllowed = false
    @Volatile internal var cameraAllowed = false

    fun savePrivacySettings(showLastSeen: Boolean, showOnline: Boolean, showReadReceipts: Boolean, photoVisibility: String) {
        profileCall {
            _privacySettings.value = updateSettings(
                api, null, null, showLastSeen, showOnline, showReadReceipts, photoVisibility, null,
            )
            _profileBanner.value = "Privacy settings saved"
        }
    }

    /** Status (available, busy, invisible, ...) and status message, shown to contacts. */
    fun saveAvailabilityStatus(status: String, statusMessage: String) {
        socket.emitSetStatus(status, statusMessage)
        _user.value?.let { setUser(it.copy(status = status, statusMessage = statusMessage.ifBlank { null })) }
    }

    /** Saves the notification settings on the server and makes [sound] the message sound here. */
    fun saveNotificationSettings(notifyCalls: Boolean, notifyMessages: Boolean, sound: String) {
        profileCall {
            _privacySettings.value = updateSettings(api, notifyCalls, notifyMessages, null, null, null, null, sound)
            prefs.notificationSound = sound
            YoyoNotificationHelper.ensureMessageChannel(app, sound)
            _profileBanner.value = "Notification settings saved"
        }
    }

    fun setThemeMode(mode: AppThemeMode) {
        prefs.themeMode = mode.name.lowercase()
        _themeMode.value = mode
    }

    fun setEnterSendsMessage(enabled: Boolean) {
        prefs.enterSendsMessage = enabled
        _enterSendsMessage.value = enabled
    }

    fun setAutoSaveMedia(enabled: Boolean) {
        prefs.autoSaveMedia = enabled
        _autoSaveMedia.value = enabled
    }

    fun setKeepChatsArchived(enabled: Boolean) {
        prefs.keepChatsArchived = enabled
        _keepChatsArchived.value = enabled
    }

    fun clearChatSettingsNotice() {
        _chatSettingsNotice.value = null
    }

    /** Writes every cached chat, decrypted, to a JSON file and offers its URI for sharing. */
    fun exportAllChats() {
        settingsCall {
            val contacts = contactDao.observeAll().first().map { it.toBuddy() }
            val myId = _user.value?.id ?: e2ee.myUserId
            val byPeer = contacts.associate { c ->
                c.id to e2ee.decryptMessages(messageDao.getForPeer(c.id).map { it.toChatMessage() }, myId)
            }.filterValues { it.isNotEmpty() }
            val uri = withContext(Dispatchers.IO) { ChatBackupService.exportAllChats(app, contacts, byPeer) }
            _exportedChatUri.value = uri.toString()
            _chatSettingsNotice.value = "Chats exported"
        }
    }

    /** Copies the database and the app settings into a backup folder in app storage. */
    fun createDeviceBackup() {
        settingsCall {
            val snapshot = mapOf<String, Any>(
                "autoSaveMedia" to prefs.autoSaveMedia,
                "enterSendsMessage" to prefs.enterSendsMessage,
                "keepChatsArchived" to prefs.keepChatsArchived,
                "appLockEnabled" to prefs.appLockEnabled,
                "appLockTimeoutMinutes" to prefs.appLockTimeoutMinutes,
                "themeMode" to prefs.themeMode,
                "notificationSound" to prefs.notificationSound,
            )
            val uri = withContext(Dispatchers.IO) { ChatBackupService.createDeviceBackup(app, _user.value?.id, snapshot) }
            _exportedChatUri.value = uri.toString()
            _chatSettingsNotice.value = "Device backup saved"
        }
    }

    fun archiveAllChats() {
        settingsCall {
            var groups: Map<String, List<ContactBuddy>>? = null
            for (contact in contactDao.observeAll().first().filter { !it.archived }) {
                groups = api.setContactPrefs(contact.id, archived = true)
            }
            groups?.let(socket::setContactGroups)
            _chatSettingsNotice.value = "All chats archived"
        }
    }

    /** Empties every chat on the server and here; the chats stay in the list. */
    fun clearAllChats() {
        settingsCall { clearAllChats(contactDao.observeAll().first().map { it.toBuddy() }, this@AppViewModel) }
    }

    /** Clears every chat, then drops all cached and queued direct messages. */
    fun deleteAllChats() {
        settingsCall {
            clearAllChats(contactDao.observeAll().first().map { it.toBuddy() }, this@AppViewModel)
            messageDao.deleteAll()
            pendingMessageDao.deleteAll()
            _chatSettingsNotice.value = "All chats deleted"
        }
    }

    /** Sent from the feedback dialog over the tabs: the snackbar tells how it went. */
    fun submitFeedback(category: String, subject: String, body: String) {
        contactCall {
            val me = _user.value
            submitFeedback(api, category, subject, body, me?.displayName, me?.email)
            _errorMessage.value = "Thanks for your feedback"
        }
    }

    /** MainActivity, after the permission prompt: re-reads what the user granted. */
    fun refreshPermissions() {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(app, permission) == PackageManager.PERMISSION_GRANTED
        notificationsAllowed = NotificationManagerCompat.from(app).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS))
        microphoneAllowed = granted(Manifest.permission.RECORD_AUDIO)
        cameraAllowed = granted(Manifest.permission.CAMERA)
        if (notificationsAllowed) YoyoNotificationHelper.ensureChannels(app, prefs.notificationSound)
    }

    /**
     * Restores the app settings of a device backup: the preferences.json that createDeviceBackup
     * writes beside the database copy.
     */
    fun importAccountBackup(bytes: ByteArray) {
        profileCall {
            val saved = JSONObject(String(bytes, Charsets.UTF_8))
            if (saved.has("autoSaveMedia")) setAutoSaveMedia(saved.getBoolean("autoSaveMedia"))
            if (saved.has("enterSendsMessage")) setEnterSendsMessage(saved.getBoolean("enterSendsMessage"))
            if (saved.has("keepChatsArchived")) setKeepChatsArchived(saved.getBoolean("keepChatsArchived"))
            if (saved.has("appLockEnabled")) setAppLockEnabled(saved.getBoolean("appLockEnabled"))
            if (saved.has("appLockTimeoutMinutes")) setAppLockTimeoutMinutes(saved.getInt("appLockTimeoutMinutes"))
            AppThemeMode.entries.firstOrNull { it.name.equals(saved.optString("themeMode"), ignoreCase = true) }
                ?.let(::setThemeMode)
            if (saved.has("notificationSound")) {
                prefs.notificationSound = saved.getString("notificationSound")
                YoyoNotificationHelper.ensureMessageChannel(app, prefs.notificationSound)
            }
            _profileBanner.value = "Backup settings restored"
        }
    }

    /** Checks that the server lists this device's E2EE key for the signed-in user (the Chats tab's snackbar tells). */
    fun verifyEncryptionKeys() {
        contactCall {
            val myId = _user.value?.id ?: return@contactCall
            e2ee.ensureReady(myId)
            val listed = api.fetchE2eePeerKey(myId).devices.any { it.deviceId == e2ee.getMyDeviceId() }
            _errorMessage.value =
                if (listed) "Encryption keys verified for this device" else "This device's encryption key is not on the server"
        }
    }

    /** Seals a text for our own devices and opens it again with this device's key. */
    fun runSelfTest() {
        contactCall {
            val myId = _user.value?.id ?: return@contactCall
            e2ee.ensureReady(myId)
            if (!e2ee.enabled) {
                _errorMessage.value = "End-to-end encryption is off on this server"
                return@contactCall
            }
            val probe = "yoyo self-test " + System.currentTimeMillis()
            val sealed = e2ee.encryptText(probe, myId)
            val ok = e2ee.isEnvelope(sealed) && e2ee.decryptText(sealed, myId) == probe
            _errorMessage.value = if (ok) "Encryption self-test passed" else "Encryption self-test failed"
        }
    }

    /** Runs a chat-settings action; its failure shows as the notice. */
    private fun settingsCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                _chatSettingsNotice.value = e.message
            }
        }
    }

    private fun wireSettings() {
        viewModelScope.launch { socket.featureFlagsUpdated.collect(FeatureFlagsCollector(this@AppViewModel)) }
    }

    // ── Devices ─────────────────────────────────────────────────────────────

    private val _linkedDevices = MutableStateFlow<List<LinkedDevice>>(emptyList())
    val linkedDevices: StateFlow<List<LinkedDevice>> = _linkedDevices.asStateFlow()
    private val _devicesBusy = MutableStateFlow(false)
    val devicesBusy: StateFlow<Boolean> = _devicesBusy.asStateFlow()

    /** This account's signed-in and linked devices. */
    fun loadLinkedDevices() {
        deviceCall { _linkedDevices.value = api.fetchLinkedDevices() }
    }

    /** Approves a device that shows the link QR code ({sid, code}) to sign in as this account. */
    fun approveLinkedDevice(sessionId: String, qrToken: String, displayName: String?) {
        deviceCall {
            api.approveLinkedDevice(qrToken, "${Build.MANUFACTURER} ${Build.MODEL}".trim(), displayName, sessionId)
            _linkedDevices.value = api.fetchLinkedDevices()
        }
    }

    fun renameLinkedDevice(deviceId: Int, name: String) {
        deviceCall {
            api.renameLinkedDevice(deviceId, name.trim())
            _linkedDevices.value = api.fetchLinkedDevices()
        }
    }

    fun revokeLinkedDevice(deviceId: Int) {
        deviceCall {
            api.revokeLinkedDevice(deviceId)
            _linkedDevices.value = api.fetchLinkedDevices()
        }
    }

    /** Runs a devices request under devicesBusy; its failure shows as the error message. */
    private fun deviceCall(block: suspend () -> Unit) {
        viewModelScope.launch {
            _devicesBusy.value = true
            try {
                block()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _devicesBusy.value = false
            }
        }
    }

    private fun wireDevices() {
        viewModelScope.launch { socket.deviceListUpdated.collect(LinkedDevicesCollector(this@AppViewModel)) }
    }

    // ── App lock ────────────────────────────────────────────────────────────

    fun isAppLockEnabled(): Boolean = prefs.appLockEnabled

    fun setAppLockEnabled(enabled: Boolean) {
        prefs.appLockEnabled = enabled
    }

    fun appLockTimeoutMinutes(): Int = prefs.appLockTimeoutMinutes

    fun setAppLockTimeoutMinutes(minutes: Int) {
        prefs.appLockTimeoutMinutes = minutes
    }

    /** Locked when the lock is on and the timeout has passed since the last unlock. */
    fun needsAppLock(): Boolean {
        if (!prefs.appLockEnabled) return false
        return System.currentTimeMillis() - prefs.lastUnlockAtMs >= prefs.appLockTimeoutMinutes * 60_000L
    }

    fun markAppUnlockedNow() {
        prefs.lastUnlockAtMs = System.currentTimeMillis()
    }

    init {
        wireSession()
        wireContacts()
        wireSettings()
        wireDevices()
    }

    // The regions below keep their members inside them. A region that wires collectors ends with
    // its own init { } block; it runs after all the state above is set up.

    // region direct chat messages, media/uploads, rooms

    // ── Direct chat messages ────────────────────────────────────────────────

    private val _showContactInfo = MutableStateFlow(false)
    val showContactInfo: StateFlow<Boolean> = _showContactInfo.asStateFlow()
    private val _pendingScrollMessageId = MutableStateFlow<Int?>(null)
    val pendingScrollMessageId: StateFlow<Int?> = _pendingScrollMessageId.asStateFlow()
    internal val _peerTyping = MutableStateFlow(false)
    val peerTyping: StateFlow<Boolean> = _peerTyping.asStateFlow()
    private val _replyTo = MutableStateFlow<ChatMessage?>(null)
    val replyTo: StateFlow<ChatMessage?> = _replyTo.asStateFlow()
    internal val _forwardMsg = MutableStateFlow<ChatMessage?>(null)
    val forwardMsg: StateFlow<ChatMessage?> = _forwardMsg.asStateFlow()

    /** Optimistic placeholders take ids from -1 down; the server's ids are positive. */
    private val localMessageIds = AtomicInteger(0)

    /** Delivery ticks that came before their message was stored; persistLiveMessage applies them. */
    private val earlyDeliveryStatus = ConcurrentHashMap<Int, String>()

    /** message_sent and its delivery tick are collected apart; this keeps their writes in turn. */
    private val deliveryLock = Mutex()

    /** Buzzes are stored under ids from here up, as YoyoMessagingService stores pushed ones. */
    private val buzzIdBase = 1_500_000_000

    private fun myUserId(): Int = _user.value?.id ?: e2ee.myUserId

    /**
     * Opens the chat with [buddy]: the stored history and the messages still queued show at once,
     * and the server's history (message_history) is merged in by id when it comes.
     */
    fun openChat(buddy: ContactBuddy) {
        activeChatId = buddy.id
        _openChat.value = buddy
        _chatMessages.value = emptyList()
        _peerTyping.value = false
        _replyTo.value = null
        _showContactInfo.value = false
        viewModelScope.launch {
            val stored = messageDao.getForPeer(buddy.id).map { it.toChatMessage() }
            val rows = pendingMessageDao.getForPeer(buddy.id)
            val shown = _chatMessages.value.mapNotNull { it.clientMessageId }.toSet()
            val queued = rows.filter { it.clientMessageId !in shown }.map { row ->
                ChatMessage(
                    id = localMessageIds.decrementAndGet(), fromId = myUserId(), toId = buddy.id, body = row.body,
                    type = row.type, replyToId = row.replyToId, deliveryStatus = "pending", clientMessageId = row.clientMessageId,
                )
            }
            if (activeChatId == buddy.id) _chatMessages.value = mergeMessagesById(stored + queued, _chatMessages.value)
            contactDao.clearUnread(buddy.id)
        }
        socket.emitPresence(true, buddy.id, activeRoomId)
        socket.emitGetHistory(buddy.id)
    }

    fun openChatWith(buddy: ContactBuddy) = openChat(buddy)

    /** Opens [buddy]'s chat and asks the chat screen to scroll to [messageId]. */
    fun openMessageLocation(buddy: ContactBuddy, messageId: Int) {
        openChat(buddy)
        _pendingScrollMessageId.value = messageId
    }

    fun closeChat() {
        activeChatId = null
        _openChat.value = null
        _chatMessages.value = emptyList()
        _peerTyping.value = false
        _replyTo.value = null
        _forwardMsg.value = null
        _showContactInfo.value = false
        _pendingScrollMessageId.value = null
        socket.emitPresence(true, null, activeRoomId)
    }

    fun openContactInfo() {
        _showContactInfo.value = true
    }

    fun closeContactInfo() {
        _showContactInfo.value = false
    }

    fun clearPendingScrollMessageId() {
        _pendingScrollMessageId.value = null
    }

    /** Opens the chat or room that a tapped notification named, once the socket is signed in. */
    internal fun applyPendingNotificationDeepLink() {
        val (peerId, messageId, roomId) = prefs.peekPendingNotificationDeepLink() ?: return
        prefs.clearPendingNotificationDeepLink()
        if (roomId != null) {
            joinRoomById(roomId)
            return
        }
        viewModelScope.launch {
            val buddy = contactDao.getById(peerId)?.toBuddy() ?: return@launch
            if (messageId != null) openMessageLocation(buddy, messageId) else openChat(buddy)
        }
    }

    fun sendMessage(text: String) {
        val buddy = _openChat.value ?: return
        sendDirectMessage(buddy, text)
    }

    /** Sends [text] to [contact]; it answers the reply set in the open chat when that is theirs. */
    fun sendDirectMessage(contact: ContactBuddy, text: String) {
        val body = text.trim()
        if (body.isEmpty()) return
        val reply = _replyTo.value?.takeIf { contact.id == activeChatId }
        if (reply != null) _replyTo.value = null
        viewModelScope.launch { queueDirectMessage(contact.id, body, "text", reply) }
    }

    /**
     * Sends one message to [peerId]. It waits in the pending queue and shows in the open chat as a
     * placeholder (id <= 0) until message_sent replaces it; it goes out now when the socket is
     * signed in, else with flushPendingMessages after reconnecting.
     */
    private suspend fun queueDirectMessage(peerId: Int, body: String, type: String, reply: ChatMessage? = null) {
        val row = PendingMessageEntity(
            peerId = peerId, body = body, type = type, replyToId = reply?.id, clientMessageId = UUID.randomUUID().toString(),
        )
        val localId = pendingMessageDao.insert(row)
        if (peerId == activeChatId) {
            _chatMessages.value = _chatMessages.value + ChatMessage(
                id = localMessageIds.decrementAndGet(), fromId = myUserId(), toId = peerId, body = body, type = type,
                fromName = _user.value?.displayName, createdAt = Instant.now().toString(),
                replyQuote = reply?.let { ReplyQuote(it.id, it.fromName, it.previewText()) }, replyToId = reply?.id,
                deliveryStatus = "pending", clientMessageId = row.clientMessageId,
            )
        }
        if (socket.authenticated.value) {
            // A text that can't be encrypted stays queued for the next flush; the failure shows.
            try { emitPending(row.copy(localId = localId)) } catch (e: Exception) { _errorMessage.value = e.message }
        }
    }

    /** Emits a queued row; text (and a room's stickers) is encrypted for the peer or the room here. */
    private suspend fun emitPending(row: PendingMessageEntity) {
        if (row.scope == "room") {
            val roomId = row.roomId ?: return
            val body = if (row.type == "text" || row.type == "sticker") e2ee.encryptRoomText(row.body, roomId, roomMemberIds(roomId)) else row.body
            socket.emitSendRoomMessage(roomId, body, row.type, row.replyToId, row.clientMessageId)
        } else {
            val body = if (row.type == "text") e2ee.encryptText(row.body, row.peerId) else row.body
            socket.emitSendMessage(row.peerId, body, row.type, row.replyToId, row.clientMessageId)
        }
    }

    /** Sends every queued message after (re)connecting; the server drops repeats by clientMessageId. */
    internal fun flushPendingMessages() {
        viewModelScope.launch {
            for (row in pendingMessageDao.getAll()) {
                try {
                    emitPending(row)
                } catch (e: Exception) {
                    _errorMessage.value = e.message
                }
            }
        }
    }

    fun notifyTyping(isTyping: Boolean) {
        val peerId = activeChatId ?: return
        socket.emitTyping(peerId, isTyping)
    }

    fun setReply(msg: ChatMessage?) {
        _replyTo.value = msg
    }

    fun forwardMessage(msg: ChatMessage) {
        _forwardMsg.value = msg
    }

    /** Forwards one item of an album as an album of its own. */
    fun forwardAlbumItem(msg: ChatMessage, item: AlbumItem) {
        _forwardMsg.value = msg.copy(type = "album", body = albumBody(listOf(item)))
    }

    fun forwardTo(target: ContactBuddy) {
        val msg = _forwardMsg.value ?: return
        viewModelScope.launch { forwardToTarget(msg, this@AppViewModel, target) }
    }

    fun forwardMessagesTo(msgs: List<ChatMessage>, target: ContactBuddy) {
        viewModelScope.launch { forwardMessagesTo(msgs, this@AppViewModel, target) }
    }

    fun cancelForward() {
        _forwardMsg.value = null
    }

    /** A placeholder is only dropped here with its queued row; sent messages go through the server. */
    fun deleteMessage(msg: ChatMessage, scope: String) {
        if (msg.id > 0) {
            socket.emitDeleteMessage(msg.id, scope)
            return
        }
        _chatMessages.value = _chatMessages.value.filterNot { it.id == msg.id }
        msg.clientMessageId?.let { viewModelScope.launch { pendingMessageDao.deleteByClientMessageId(it) } }
    }

    fun deleteAlbumItem(msg: ChatMessage, itemId: String, scope: String) {
        socket.emitDeleteAlbumItem(msg.id, itemId, scope)
    }

    fun reactToMessage(msg: ChatMessage, emoji: String) {
        socket.emitMessageReaction(msg.id, emoji)
    }

    fun buzzCurrent() {
        val peerId = activeChatId ?: return
        socket.emitBuzz(peerId)
    }

    /**
     * A buzz joins its chat as a buzz message, stored once under an id made from its buzzId, and
     * beeps in the foreground or posts a notification in the background.
     */
    internal suspend fun handleBuzzReceived(buzz: BuzzEvent) {
        val body = "${buzz.fromName} buzzed you / ${buzz.fromName} عملك Buzz"
        val msg = ChatMessage(
            id = buzzIdBase + (buzz.buzzId.hashCode() and 0x1fffffff), fromId = buzz.fromId, toId = myUserId(), body = body,
            type = "buzz", fromName = buzz.fromName, createdAt = buzz.createdAt ?: Instant.now().toString(), deliveryStatus = "delivered",
        )
        if (messageDao.getById(msg.id) != null) return
        messageDao.upsert(msg.toEntity(buzz.fromId))
        contactDao.updateLastMessage(buzz.fromId, body, msg.createdAt, msg.id.toLong())
        if (buzz.fromId == activeChatId) {
            _chatMessages.value = (_chatMessages.value + msg).sortedWith(MergeMessageIdAscending())
        } else {
            contactDao.incrementUnread(buzz.fromId)
        }
        if (appInForeground) {
            viewModelScope.launch { runCatching { playBuzzForegroundAlert(ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)) } }
        } else {
            YoyoNotificationHelper.showBuzz(getApplication(), buzz.fromId, buzz.fromName, body, buzz.buzzId)
        }
    }

    /** Clears the open chat's history on the server and here. */
    fun clearChat() {
        val peerId = activeChatId ?: return
        viewModelScope.launch {
            try {
                api.clearChatThread(peerId)
            } catch (e: Exception) {
                _errorMessage.value = e.message
                return@launch
            }
            messageDao.clearForPeer(peerId)
            pendingMessageDao.clearForPeer(peerId)
            contactDao.resetLastMessage(peerId)
            if (activeChatId == peerId) _chatMessages.value = emptyList()
        }
    }

    /**
     * The stored text messages of every chat that contain [query], newest first. Stored bodies are
     * already decrypted, so this is the only search that sees E2EE text.
     */
    fun searchAccessibleMessages(query: String, onResult: (List<ChatMessage>) -> Unit) {
        val q = query.trim()
        if (q.isEmpty()) return onResult(emptyList())
        viewModelScope.launch {
            val hits = contactDao.listIds().flatMap { messageDao.getForPeer(it) }
                .map { it.toChatMessage() }
                .filter { it.type == "text" && !it.isDeleted && it.body.contains(q, ignoreCase = true) }
                .sortedWith(MergeMessageIdAscending())
            onResult(hits.reversed())
        }
    }

    fun sendSharedContact(contact: ContactBuddy) {
        val peerId = activeChatId ?: return
        shareContactTo(peerId, contact)
    }

    /** Sends [contact]'s card to [recipient], from contact info or the Chats tab. */
    fun shareContactToRecipient(recipient: ContactBuddy, contact: ContactBuddy) {
        shareContactTo(recipient.id, contact)
    }

    private fun shareContactTo(peerId: Int, contact: ContactBuddy) {
        val body = JSONObject()
            .put("userId", contact.id)
            .put("yahooId", contact.yahooId)
            .put("displayName", contact.displayName)
            .put("avatarUrl", contact.avatarUrl ?: contact.avatar)
        viewModelScope.launch { queueDirectMessage(peerId, body.toString(), "contact") }
    }

    /** Opens the chat with a shared contact, as listed in the contacts when it is one. */
    fun openSharedContact(meta: SharedContactMeta) {
        openChat(socket.contactGroups.value.values.flatten().firstOrNull { it.id == meta.id } ?: meta.toBuddy())
    }

    /**
     * Stored messages by id, ascending, with [incoming] winning over [base]; placeholders (id <= 0)
     * stay at the end until a message with their clientMessageId comes in.
     */
    internal fun mergeMessagesById(base: List<ChatMessage>, incoming: List<ChatMessage>): List<ChatMessage> {
        val byId = LinkedHashMap<Int, ChatMessage>()
        (base + incoming).filter { it.id > 0 }.forEach { byId[it.id] = it }
        val confirmed = byId.values.mapNotNull { it.clientMessageId }.toSet()
        val placeholders = (base + incoming).filter { it.id <= 0 && it.clientMessageId !in confirmed }
        return byId.values.sortedWith(MergeMessageIdAscending()) + placeholders.distinctBy { it.clientMessageId ?: it.id }
    }

    internal fun sameChatDisplaySnapshot(a: List<ChatMessage>, b: List<ChatMessage>): Boolean = a == b

    /**
     * Stores a live message under its chat (placeholders are not stored), keeps a delivery tick
     * that came first, moves the contact's preview to it and counts it unread when its chat is
     * not open.
     */
    internal suspend fun persistLiveMessage(msg: ChatMessage) = deliveryLock.withLock {
        if (msg.id <= 0) return@withLock
        val me = myUserId()
        val peerId = if (msg.fromId == me) msg.toId else msg.fromId
        val early = earlyDeliveryStatus.remove(msg.id)
        if (early != null) {
            _chatMessages.value = _chatMessages.value.map { if (it.id == msg.id) it.copy(deliveryStatus = early) else it }
        }
        val status = early ?: _chatMessages.value.firstOrNull { it.id == msg.id }?.deliveryStatus ?: msg.deliveryStatus
        val isNew = messageDao.getById(msg.id) == null
        messageDao.upsert(msg.copy(deliveryStatus = status).toEntity(peerId))
        if ((contactDao.getById(peerId)?.lastMessageSeq ?: 0L) <= msg.id) {
            contactDao.updateLastMessage(peerId, msg.previewText(), msg.createdAt, msg.id.toLong())
        }
        if (isNew && msg.fromId != me && peerId != activeChatId) contactDao.incrementUnread(peerId)
    }

    /** Ticks [ids] as [status] ("delivered" or "read") on screen and in the database. */
    internal suspend fun applyDeliveryStatus(ids: List<Int>, status: String) = deliveryLock.withLock {
        val idSet = ids.toSet()
        _chatMessages.value = _chatMessages.value.map { if (it.id in idSet) it.copy(deliveryStatus = status) else it }
        ids.filter { messageDao.getById(it) == null }.forEach { earlyDeliveryStatus[it] = status }
        messageDao.updateDeliveryStatusMany(ids, status)
    }

    /** A local notification for a message from someone else, unless its chat is on screen or muted. */
    internal suspend fun maybeLocalMessageNotification(msg: ChatMessage) {
        if (msg.fromId == myUserId() || (appInForeground && msg.fromId == activeChatId)) return
        if (_privacySettings.value?.notifyMessages == false || contactDao.getById(msg.fromId)?.muted == true) return
        YoyoNotificationHelper.showMessage(getApplication(), msg.fromId, msg.fromName, msg.previewText(), msg.id)
    }

    /** After signing in, fetches the direct messages newer than the newest stored one. */
    internal suspend fun gapSyncAfterAuth() {
        val since = messageDao.latestMessagePerPeer().filter { it.id < buzzIdBase }
            .sortedWith(GapSyncMessageIdDescending()).firstOrNull()?.id ?: 0
        val fetched = try {
            api.fetchMessagesSince(since)
        } catch (_: Exception) {
            return
        }
        val me = myUserId()
        for ((peerId, list) in e2ee.decryptMessages(fetched, me).groupBy { if (it.fromId == me) it.toId else it.fromId }) {
            messageDao.upsertAll(list.map { it.toEntity(peerId) })
            list.maxByOrNull { it.id }?.let { contactDao.updateLastMessage(peerId, it.previewText(), it.createdAt, it.id.toLong()) }
            if (peerId == activeChatId) _chatMessages.value = mergeMessagesById(_chatMessages.value, list)
        }
    }

    internal fun openChatNeedsE2eeHistoryRefresh(): Boolean =
        _chatMessages.value.any { it.body == E2eeManager.FAIL || e2ee.isEnvelope(it.body) }

    private fun wireChatCollectors() {
        viewModelScope.launch { socket.messageHistory.collect(ChatHistoryCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageReceived.collect(ChatMessageReceivedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageSent.collect(ChatMessageSentCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageDelivered.collect(MessageDeliveredCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageRead.collect(MessageReadCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageDeleted.collect(ChatMessageDeleteCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageUpdated.collect(ChatMessageEditCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageReaction.collect(ChatReactionCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.userTyping.collect(TypingStateCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.threadCleared.collect(PeerClearCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.buzzReceived.collect(BuzzEventCollector(this@AppViewModel)) }
    }

    // ── Media/uploads ───────────────────────────────────────────────────────

    private val _imageUploads = MutableStateFlow<List<ImageUploadItem>>(emptyList())
    val imageUploads: StateFlow<List<ImageUploadItem>> = _imageUploads.asStateFlow()

    /** How long a finished upload stays listed, in milliseconds. */
    private val uploadDoneShownMs = 1_500L

    private val mediaSaver = MediaSaveService(application)

    /** Called from OkHttp's thread by UploadProgressCallback as well as from the view model. */
    internal fun updateImageUpload(itemId: String, transform: (ImageUploadItem) -> ImageUploadItem) {
        _imageUploads.update { list -> list.map { if (it.id == itemId) transform(it) else it } }
    }

    private fun startUpload(filename: String, previewUri: String): String {
        val itemId = UUID.randomUUID().toString()
        _imageUploads.update { it + ImageUploadItem(itemId, filename, previewUri) }
        return itemId
    }

    private fun finishUpload(itemId: String) {
        updateImageUpload(itemId, MarkItemDone)
        viewModelScope.launch {
            delay(uploadDoneShownMs)
            _imageUploads.update { list -> list.filterNot { it.id == itemId } }
        }
    }

    /**
     * Uploads one attachment for [peerId], or for [roomId] when it is set, with its progress in
     * imageUploads, and returns the message body metadata with the uploaded url. With the e2ee
     * flag on the bytes are sealed first (E2eeManager). Null when the upload failed; the item
     * keeps the reason.
     */
    private suspend fun uploadMedia(
        itemId: String,
        bytes: ByteArray,
        filename: String,
        mime: String,
        peerId: Int,
        roomId: Int?,
        extra: JSONObject = JSONObject(),
    ): JSONObject? {
        updateImageUpload(itemId, SetUploadingStatus)
        return try {
            val meta = extra.put("name", filename).put("size", bytes.size).put("mime", mime)
            val sealed = if (roomId != null) {
                e2ee.prepareRoomMediaUpload(bytes, roomId, roomMemberIds(roomId), meta)
            } else {
                e2ee.prepareDmMediaUpload(bytes, peerId, meta)
            }
            val uploaded = api.uploadChatFile(
                sealed?.first ?: bytes, filename, if (sealed != null) "application/octet-stream" else mime,
                UploadProgressCallback(this, itemId),
            )
            updateImageUpload(itemId, MarkItemSending)
            (sealed?.second ?: meta).put("url", uploaded.url)
        } catch (e: Exception) {
            updateImageUpload(itemId, MarkItemFailed(e.message ?: "Upload failed"))
            null
        }
    }

    /** Uploads one file and sends it as a [type] message; false when the upload failed. */
    private suspend fun sendMediaMessage(
        peerId: Int,
        roomId: Int?,
        bytes: ByteArray,
        filename: String,
        mime: String,
        previewUri: String,
        type: String,
        extra: JSONObject = JSONObject(),
    ): Boolean {
        val itemId = startUpload(filename, previewUri)
        val meta = uploadMedia(itemId, bytes, filename, mime, peerId, roomId, extra) ?: return false
        if (roomId != null) queueRoomMessage(roomId, meta.toString(), type) else queueDirectMessage(peerId, meta.toString(), type)
        finishUpload(itemId)
        return true
    }

    /** One image is sent as an image, several as one album. */
    private suspend fun sendImageBatch(peerId: Int, roomId: Int?, items: List<ImageSendRequest>) {
        if (items.size == 1) {
            val one = items[0]
            sendMediaMessage(peerId, roomId, one.bytes, one.filename, one.mime, one.previewUri, "image")
            return
        }
        val itemIds = items.map { startUpload(it.filename, it.previewUri) }
        val album = items.zip(itemIds).mapNotNull { (item, itemId) ->
            val meta = uploadMedia(itemId, item.bytes, item.filename, item.mime, peerId, roomId) ?: return@mapNotNull null
            AlbumItem(
                id = itemId, url = meta.getString("url"), kind = if (item.mime.startsWith("video/")) "video" else "image",
                name = item.filename, size = item.bytes.size.toLong(), mime = item.mime, enc = meta.optBoolean("enc"),
                iv = meta.optString("iv").ifBlank { null }, wraps = meta.optJSONArray("w"), v = meta.optInt("v"),
            )
        }
        if (album.isEmpty()) return
        if (roomId != null) queueRoomMessage(roomId, albumBody(album), "album") else queueDirectMessage(peerId, albumBody(album), "album")
        album.forEach { finishUpload(it.id) }
    }

    private fun albumBody(items: List<AlbumItem>): String =
        JSONObject().put("items", JSONArray(items.map { it.toWireJson() })).toString()

    /** A photo or video of the media editor, then its caption as a text message. */
    private suspend fun sendDraft(peerId: Int, roomId: Int?, draft: ChatMediaDraft) {
        val type = if (draft.isImage) "image" else "file"
        if (!sendMediaMessage(peerId, roomId, draft.bytes, draft.filename, draft.mime, draft.previewUri, type)) return
        val caption = draft.caption.trim()
        if (caption.isEmpty()) return
        if (roomId != null) queueRoomMessage(roomId, caption, "text") else queueDirectMessage(peerId, caption, "text")
    }

    fun sendImageBytes(bytes: ByteArray, filename: String, mime: String) {
        val peerId = activeChatId ?: return
        viewModelScope.launch { sendMediaMessage(peerId, null, bytes, filename, mime, "", "image") }
    }

    fun sendImages(items: List<ImageSendRequest>) {
        val peerId = activeChatId ?: return
        viewModelScope.launch { sendImageBatch(peerId, null, items) }
    }

    fun sendChatMediaDrafts(drafts: List<ChatMediaDraft>) {
        val buddy = _openChat.value ?: return
        viewModelScope.launch { sendChatMediaDraftsToRecipient(buddy, drafts) }
    }

    internal suspend fun sendChatMediaDraftsToRecipient(buddy: ContactBuddy, drafts: List<ChatMediaDraft>) {
        for (draft in drafts) sendDraft(buddy.id, null, draft)
    }

    /**
     * An attachment picked for [buddy] from the Chats tab (a photo or video, a camera shot, a
     * document or audio), sent as an image or a file as the media editor's drafts are.
     */
    fun attachMedia(buddy: ContactBuddy, bytes: ByteArray, filename: String, mime: String) {
        val draft = ChatMediaDraft(UUID.randomUUID().toString(), bytes, filename, mime, "")
        viewModelScope.launch { sendChatMediaDraftsToRecipient(buddy, listOf(draft)) }
    }

    fun sendFileBytes(bytes: ByteArray, filename: String, mime: String) {
        val peerId = activeChatId ?: return
        viewModelScope.launch { sendMediaMessage(peerId, null, bytes, filename, mime, "", "file") }
    }

    /** A voice note as VoiceRecorder makes it (AAC in MPEG-4). */
    fun sendVoice(bytes: ByteArray, durationMs: Long) {
        val peerId = activeChatId ?: return
        val extra = JSONObject().put("durationMs", durationMs).put("voice", true)
        viewModelScope.launch {
            sendMediaMessage(peerId, null, bytes, "voice_${System.currentTimeMillis()}.m4a", "audio/mp4", "", "voice", extra)
        }
    }

    fun sendLocation(lat: Double, lng: Double, label: String?) {
        val peerId = activeChatId ?: return
        val body = JSONObject().put("lat", lat).put("lng", lng)
        if (!label.isNullOrBlank()) body.put("label", label)
        viewModelScope.launch { queueDirectMessage(peerId, body.toString(), "location") }
    }

    /** Saves an image, video, voice or file message to the gallery; errorMessage tells where. */
    fun saveMedia(msg: ChatMessage) {
        val meta = msg.imageMeta() ?: msg.fileMeta() ?: return
        val peerId = if (msg.fromId == myUserId()) msg.toId else msg.fromId
        viewModelScope.launch { saveToGallery(meta, peerId, null, report = true) }
    }

    /** Saves one album item of the open room, else of the open chat. */
    fun saveAlbumItem(item: AlbumItem) {
        val roomId = activeRoomId
        val peerId = activeChatId ?: 0
        viewModelScope.launch { saveToGallery(item.asFileMeta(), peerId, roomId, report = true) }
    }

    /** Decrypts E2EE media first (MediaOutboundShare), then copies it into the gallery. */
    private suspend fun saveToGallery(meta: FileMeta, peerId: Int, roomId: Int?, report: Boolean) {
        val url = MediaOutboundShare.resolveDisplayUrl(getApplication(), meta, peerId, roomId)
        val saved = if (url == null) Result.failure(IllegalStateException("Secure media unavailable")) else mediaSaver.saveFromUrl(url, meta.name, meta.mime)
        if (report) _errorMessage.value = saved.fold({ "Saved to $it" }, { it.message ?: "Could not save" })
    }

    /** Images, stickers and album photos that are not E2EE go into MediaCache as they arrive. */
    internal suspend fun cacheMessageMedia(msg: ChatMessage) {
        val metas = listOfNotNull(msg.imageMeta()) + msg.albumItems().filter { !it.isVideo }.map { it.asFileMeta() }
        cacheMediaUrls(metas.filter { !it.isEncrypted }.map { it.absoluteUrl() } + listOfNotNull(msg.stickerImageUrl()), this)
    }

    internal suspend fun cacheRoomMessageMedia(msg: RoomMessage) {
        val metas = listOfNotNull(msg.imageMeta()) + msg.albumItems().filter { !it.isVideo }.map { it.asFileMeta() }
        cacheMediaUrls(metas.filter { !it.isEncrypted }.map { it.absoluteUrl() } + listOfNotNull(msg.stickerImageUrl()), this)
    }

    /** With auto-save on, received photos and videos go to the gallery. */
    internal fun maybeAutoSave(msg: ChatMessage) {
        if (!prefs.autoSaveMedia || msg.fromId == myUserId()) return
        val metas = listOfNotNull(msg.imageMeta(), msg.fileMeta()?.takeIf { it.isVideo }) + msg.albumItems().map { it.asFileMeta() }
        if (metas.isNotEmpty()) viewModelScope.launch { metas.forEach { saveToGallery(it, msg.fromId, null, report = false) } }
    }

    internal fun maybeAutoSaveRoom(msg: RoomMessage) {
        if (!prefs.autoSaveMedia) return
        val metas = listOfNotNull(msg.imageMeta(), msg.fileMeta()?.takeIf { it.isVideo }) + msg.albumItems().map { it.asFileMeta() }
        if (metas.isNotEmpty()) viewModelScope.launch { metas.forEach { saveToGallery(it, msg.fromId, msg.roomId, report = false) } }
    }

    private val _stickerPacks = MutableStateFlow<List<StickerPackUi>>(emptyList())
    val stickerPacks: StateFlow<List<StickerPackUi>> = _stickerPacks.asStateFlow()
    private val _stickerCreating = MutableStateFlow(false)
    val stickerCreating: StateFlow<Boolean> = _stickerCreating.asStateFlow()

    /** GET /api/stickers: the packs of the sticker panel. Failures keep the packs shown. */
    internal fun refreshStickerPacks() {
        viewModelScope.launch {
            val packs = try {
                api.fetchStickerPacks()
            } catch (_: Exception) {
                return@launch
            }
            _stickerPacks.value = packs.map { p ->
                val stickers = p.optJSONArray("stickers") ?: JSONArray()
                StickerPackUi(
                    p.optString("id"),
                    p.optString("title"),
                    (0 until stickers.length()).mapNotNull { stickers.optJSONObject(it) }.map { s ->
                        StickerUi(s.optString("id"), s.optString("url"), if (s.isNull("label")) "" else s.optString("label"))
                    },
                )
            }
        }
    }

    /** Runs a sticker request, then reloads the packs. */
    private fun stickerRequest(request: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                request()
                refreshStickerPacks()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** Uploads an image as a new sticker of mine. */
    fun createStickerFromBytes(bytes: ByteArray, filename: String, mime: String) {
        stickerRequest {
            _stickerCreating.value = true
            try {
                val uploaded = api.uploadChatFile(bytes, filename, mime)
                api.saveSticker(uploaded.url)
            } finally {
                _stickerCreating.value = false
            }
        }
    }

    fun saveStickerFromUrl(url: String) {
        stickerRequest { api.saveSticker(url) }
    }

    fun deleteMySticker(stickerId: String) {
        stickerRequest { api.deleteSticker(stickerId) }
    }

    fun removeStickerByUrl(url: String) {
        val sticker = _stickerPacks.value.flatMap { it.stickers }.firstOrNull { it.url == url } ?: return
        deleteMySticker(sticker.id)
    }

    /** Adds [url] to my stickers, or removes it when it is one already. */
    fun toggleMySticker(url: String) {
        if (_stickerPacks.value.any { pack -> pack.stickers.any { it.url == url } }) removeStickerByUrl(url) else saveStickerFromUrl(url)
    }

    fun sendSticker(url: String) {
        val peerId = activeChatId ?: return
        viewModelScope.launch { queueDirectMessage(peerId, JSONObject().put("url", url).toString(), "sticker") }
    }

    fun sendRoomSticker(url: String) {
        val roomId = activeRoomId ?: return
        viewModelScope.launch { queueRoomMessage(roomId, JSONObject().put("url", url).toString(), "sticker") }
    }

    fun clearPendingSharedContent() {
        _pendingSharedContent.value = null
    }

    /** Sends the content shared into the app to each of [targets]. */
    fun sendSharedContentToRecipients(targets: List<ContactBuddy>) {
        val draft = _pendingSharedContent.value ?: return
        viewModelScope.launch {
            try {
                sendSharedContentToRecipients(targets, draft)
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    // ── Rooms ───────────────────────────────────────────────────────────────

    /** The socket's list (rooms_list, with its unread counts), which loads and searches replace. */
    val roomsList: StateFlow<List<RoomSummary>> = socket.roomsList
    internal val _currentRoom = MutableStateFlow<RoomSummary?>(null)
    val currentRoom: StateFlow<RoomSummary?> = _currentRoom.asStateFlow()
    internal val _roomMembers = MutableStateFlow<List<RoomMember>>(emptyList())
    val roomMembers: StateFlow<List<RoomMember>> = _roomMembers.asStateFlow()
    internal val _roomMessages = MutableStateFlow<List<RoomMessage>>(emptyList())
    val roomMessages: StateFlow<List<RoomMessage>> = _roomMessages.asStateFlow()
    private val _roomReplyTo = MutableStateFlow<RoomMessage?>(null)
    val roomReplyTo: StateFlow<RoomMessage?> = _roomReplyTo.asStateFlow()
    internal val _roomForwardMsg = MutableStateFlow<RoomMessage?>(null)
    val roomForwardMsg: StateFlow<RoomMessage?> = _roomForwardMsg.asStateFlow()
    internal val _roomTypingLabel = MutableStateFlow<String?>(null)
    val roomTypingLabel: StateFlow<String?> = _roomTypingLabel.asStateFlow()
    /** Who is typing in the open room: user id to name. */
    internal val roomTypingNames = LinkedHashMap<Int, String>()
    internal var roomTypingClearJob: Job? = null
    private val _createRoomBusy = MutableStateFlow(false)
    val createRoomBusy: StateFlow<Boolean> = _createRoomBusy.asStateFlow()
    private val _createRoomError = MutableStateFlow<String?>(null)
    val createRoomError: StateFlow<String?> = _createRoomError.asStateFlow()
    private val _currentRoomCallPrefs = MutableStateFlow<RoomCallInvitePrefs?>(null)
    val currentRoomCallPrefs: StateFlow<RoomCallInvitePrefs?> = _currentRoomCallPrefs.asStateFlow()
    private val _roomCallPrefsBusy = MutableStateFlow(false)
    val roomCallPrefsBusy: StateFlow<Boolean> = _roomCallPrefsBusy.asStateFlow()
    private val _roomCallPrefsError = MutableStateFlow<String?>(null)
    val roomCallPrefsError: StateFlow<String?> = _roomCallPrefsError.asStateFlow()

    private fun roomMemberIds(roomId: Int): List<Int> =
        if (roomId == activeRoomId) _roomMembers.value.map { it.id } else emptyList()

    fun setRoomReply(msg: RoomMessage?) {
        _roomReplyTo.value = msg
    }

    fun beginRoomForward(msg: RoomMessage) {
        _roomForwardMsg.value = msg
    }

    fun forwardRoomAlbumItem(msg: RoomMessage, item: AlbumItem) {
        _roomForwardMsg.value = msg.copy(type = "album", body = albumBody(listOf(item)))
    }

    fun forwardRoomTo(target: ContactBuddy) {
        val msg = _roomForwardMsg.value ?: return
        val type = when {
            msg.isImage -> "image"
            msg.isAlbum -> "album"
            msg.isFile -> "file"
            else -> "text"
        }
        viewModelScope.launch { forwardRoomTo(type, this@AppViewModel, msg, target) }
    }

    fun forwardRoomMessagesTo(msgs: List<RoomMessage>, target: ContactBuddy) {
        viewModelScope.launch { forwardRoomMessagesTo(msgs, this@AppViewModel, target) }
    }

    fun cancelRoomForward() {
        _roomForwardMsg.value = null
    }

    internal fun formatRoomTypingLabel(names: List<String>): String? = when (names.size) {
        0 -> null
        1 -> "${names[0]} is typing…"
        2 -> "${names[0]} and ${names[1]} are typing…"
        else -> "${names[0]} and ${names.size - 1} others are typing…"
    }

    fun notifyRoomTyping(isTyping: Boolean) {
        val roomId = activeRoomId ?: return
        socket.emitRoomTyping(roomId, isTyping)
    }

    /** POST /api/rooms; the server has no moderated rooms, so [isModerated] goes nowhere. */
    fun createRoom(name: String, description: String, category: String, isPrivate: Boolean, isModerated: Boolean) {
        createRoomAndInvite(name, description, category, isPrivate, isModerated, emptyList())
    }

    /** Creates the room as createRoom does, then adds the users [invitees] (Yahoo IDs) to it. */
    fun createRoomAndInvite(
        name: String,
        description: String,
        category: String,
        isPrivate: Boolean,
        isModerated: Boolean,
        invitees: List<String>,
    ) {
        viewModelScope.launch {
            _createRoomBusy.value = true
            _createRoomError.value = null
            try {
                val room = api.createRoom(name.trim(), description.trim(), category.ifBlank { "General" }, isPrivate)
                socket.setRoomsList(listOf(room) + socket.roomsList.value.filterNot { it.id == room.id })
                invitees.filter { it.isNotBlank() }.forEach { socket.emitAddRoomMember(room.id, it) }
            } catch (e: Exception) {
                _createRoomError.value = e.message ?: "Could not create the room"
            } finally {
                _createRoomBusy.value = false
            }
        }
    }

    fun clearCreateRoomError() {
        _createRoomError.value = null
    }

    /**
     * Opens [room] with its cached messages and those still queued; room_joined then brings the
     * members, the room key and the history (RoomJoinedCollector).
     */
    fun openRoom(room: RoomSummary) {
        activeRoomId = room.id
        _currentRoom.value = room
        _roomMembers.value = emptyList()
        _roomMessages.value = emptyList()
        _roomReplyTo.value = null
        roomTypingNames.clear()
        _roomTypingLabel.value = null
        _currentRoomCallPrefs.value = null
        _roomCallPrefsError.value = null
        socket.clearRoomUnread(room.id)
        viewModelScope.launch {
            roomCacheDao.setUnread(room.id, 0)
            reloadRoomMessagesFromCache(room.id)
            val rows = pendingMessageDao.getForRoom(room.id)
            val shown = _roomMessages.value.mapNotNull { it.clientMessageId }.toSet()
            val queued = rows.filter { it.clientMessageId !in shown }.map { row ->
                RoomMessage(
                    id = localMessageIds.decrementAndGet(), roomId = room.id, fromId = myUserId(), fromName = _user.value?.displayName,
                    body = row.body, type = row.type, replyToId = row.replyToId, clientMessageId = row.clientMessageId,
                )
            }
            if (activeRoomId == room.id) _roomMessages.value = mergeRoomMessagesById(_roomMessages.value, queued)
        }
        socket.emitJoinRoom(room.id)
        socket.emitPresence(true, activeChatId, room.id)
    }

    /** Leaves the room's live view on the server too; the membership stays. */
    fun closeRoomChat() {
        activeRoomId?.let { socket.emitLeaveRoom(it) }
        closeRoomChatLocalOnly()
    }

    /** Closes the room screen without telling the server (the room is gone or we are out of it). */
    internal fun closeRoomChatLocalOnly() {
        activeRoomId = null
        _currentRoom.value = null
        _roomMembers.value = emptyList()
        _roomMessages.value = emptyList()
        _roomReplyTo.value = null
        _roomForwardMsg.value = null
        roomTypingClearJob?.cancel()
        roomTypingNames.clear()
        _roomTypingLabel.value = null
        _currentRoomCallPrefs.value = null
        socket.emitPresence(true, activeChatId, null)
    }

    /** POST /api/rooms/{id}/leave: leaves the membership, then drops the room's stored messages. */
    fun leaveRoomMembership() {
        val roomId = activeRoomId ?: return
        leaveRoom(roomId)
    }

    /** "Remove from my list" in the Rooms tab: leaves [room] as leaveRoomMembership does. */
    fun forgetRoom(room: RoomSummary) {
        leaveRoom(room.id)
    }

    private fun leaveRoom(roomId: Int) {
        viewModelScope.launch {
            try {
                api.leaveRoom(roomId)
            } catch (e: Exception) {
                _errorMessage.value = e.message
                return@launch
            }
            socket.emitLeaveRoom(roomId)
            if (activeRoomId == roomId) closeRoomChatLocalOnly()
            roomMessageDao.clearForRoom(roomId)
            pendingMessageDao.clearForRoom(roomId)
            refreshRoomsFromApi()
        }
    }

    /** Opens a room known only by id; room_joined fills in its summary. */
    fun joinRoomById(roomId: Int) {
        viewModelScope.launch {
            val room = socket.roomsList.value.firstOrNull { it.id == roomId }
                ?: roomCacheDao.getById(roomId)?.toSummary()
                ?: RoomSummary(id = roomId, name = "")
            openRoom(room)
        }
    }

    /** A private room takes members by approval: this asks its owner and admins. */
    fun joinPrivateRoom(roomId: Int) {
        socket.emitRequestRoomJoin(roomId)
    }

    fun requestJoinRoom(room: RoomSummary) {
        socket.emitRequestRoomJoin(room.id)
    }

    fun searchRooms(query: String) = fetchRooms("all", query.trim())

    fun loadPublicRooms() = fetchRooms("public")

    fun loadMyRooms() = fetchRooms("mine")

    fun loadRooms() = socket.emitGetRooms()

    internal fun refreshRoomsFromApi() = fetchRooms("all")

    /** GET /api/rooms?scope=all|public|mine&q=: the result replaces the rooms list. */
    private fun fetchRooms(scope: String, query: String = "") {
        viewModelScope.launch {
            try {
                socket.setRoomsList(api.fetchRooms(scope, query))
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun sendRoomMessage(text: String) {
        val roomId = activeRoomId ?: return
        val body = text.trim()
        if (body.isEmpty()) return
        val reply = _roomReplyTo.value
        _roomReplyTo.value = null
        viewModelScope.launch { queueRoomMessage(roomId, body, "text", reply) }
    }

    /**
     * Sends one room message as queueDirectMessage does; room_message_received (to the sender too)
     * replaces the placeholder and clears the queued row.
     */
    private suspend fun queueRoomMessage(roomId: Int, body: String, type: String, reply: RoomMessage? = null) {
        val row = PendingMessageEntity(
            body = body, type = type, replyToId = reply?.id, clientMessageId = UUID.randomUUID().toString(), scope = "room", roomId = roomId,
        )
        val localId = pendingMessageDao.insert(row)
        if (roomId == activeRoomId) {
            _roomMessages.value = _roomMessages.value + RoomMessage(
                id = localMessageIds.decrementAndGet(), roomId = roomId, fromId = myUserId(), fromYahooId = _user.value?.yahooId,
                fromName = _user.value?.displayName, body = body, type = type, createdAt = Instant.now().toString(),
                replyToId = reply?.id, replyQuote = reply?.let { ReplyQuote(it.id, it.fromName, it.previewText()) },
                clientMessageId = row.clientMessageId,
            )
        }
        if (socket.authenticated.value) emitPending(row.copy(localId = localId))
    }

    fun sendRoomImage(bytes: ByteArray, filename: String, mime: String) {
        val roomId = activeRoomId ?: return
        viewModelScope.launch { sendMediaMessage(0, roomId, bytes, filename, mime, "", "image") }
    }

    fun sendRoomImages(items: List<ImageSendRequest>) {
        val roomId = activeRoomId ?: return
        viewModelScope.launch { sendImageBatch(0, roomId, items) }
    }

    fun sendRoomMediaDrafts(drafts: List<ChatMediaDraft>) {
        val roomId = activeRoomId ?: return
        viewModelScope.launch { for (draft in drafts) sendDraft(0, roomId, draft) }
    }

    fun deleteRoomMessage(msg: RoomMessage, scope: String) {
        if (msg.id > 0) {
            socket.emitDeleteRoomMessage(msg.id, scope)
            return
        }
        _roomMessages.value = _roomMessages.value.filterNot { it.id == msg.id }
        msg.clientMessageId?.let { viewModelScope.launch { pendingMessageDao.deleteByClientMessageId(it) } }
    }

    fun deleteRoomAlbumItem(msg: RoomMessage, itemId: String, scope: String) {
        socket.emitDeleteRoomAlbumItem(msg.id, itemId, scope)
    }

    fun reactToRoomMessage(msg: RoomMessage, emoji: String) {
        socket.emitRoomMessageReaction(msg.id, emoji)
    }

    fun deleteCurrentRoom() {
        val roomId = activeRoomId ?: return
        socket.emitDeleteRoom(roomId)
    }

    fun kickRoomMember(userId: Int) {
        val roomId = activeRoomId ?: return
        socket.emitKickRoomMember(roomId, userId)
    }

    fun setRoomMemberRole(userId: Int, role: String) {
        val roomId = activeRoomId ?: return
        socket.emitSetRoomMemberRole(roomId, userId, role)
    }

    fun hideCurrentRoom(hidden: Boolean) {
        val room = _currentRoom.value ?: return
        socket.emitHideRoom(room.id, hidden)
        _currentRoom.value = room.copy(isHidden = hidden)
    }

    fun addRoomMemberByYahooId(yahooId: String) {
        val roomId = activeRoomId ?: return
        if (yahooId.isBlank()) return
        socket.emitAddRoomMember(roomId, yahooId)
    }

    fun uploadRoomIcon(bytes: ByteArray, filename: String, mime: String) {
        val roomId = activeRoomId ?: return
        viewModelScope.launch {
            try {
                val room = api.uploadRoomIcon(roomId, bytes, filename, mime)
                if (room != null && activeRoomId == roomId) _currentRoom.value = room
                refreshRoomsFromApi()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** Reads the prefs: the PATCH with neither value changes nothing and answers them. */
    fun loadRoomCallInvitePrefs(roomId: Int) = roomCallPrefsRequest(roomId, null, null)

    fun updateRoomCallInvitePrefs(roomId: Int, callInvitesEnabled: Boolean?, callInvitesSilent: Boolean?) =
        roomCallPrefsRequest(roomId, callInvitesEnabled, callInvitesSilent)

    private fun roomCallPrefsRequest(roomId: Int, enabled: Boolean?, silent: Boolean?) {
        viewModelScope.launch {
            _roomCallPrefsBusy.value = true
            _roomCallPrefsError.value = null
            try {
                val saved = updateRoomCallInvitePrefs(api, roomId, enabled, silent)
                if (activeRoomId == roomId) _currentRoomCallPrefs.value = saved
            } catch (e: Exception) {
                _roomCallPrefsError.value = e.message ?: "Could not load call settings"
            } finally {
                _roomCallPrefsBusy.value = false
            }
        }
    }

    internal suspend fun decryptRoomMessageForDisplay(msg: RoomMessage): RoomMessage = e2ee.decryptRoomMessage(msg)

    internal suspend fun decryptRoomMessagesForDisplay(list: List<RoomMessage>): List<RoomMessage> = e2ee.decryptRoomMessages(list)

    /** An E2EE body that could not be opened shows as locked. */
    internal fun roomMessageDisplayFallback(msg: RoomMessage): RoomMessage =
        if (e2ee.isEnvelope(msg.body)) msg.copy(body = E2eeManager.LOCKED) else msg

    /** As mergeMessagesById, for rooms. */
    internal fun mergeRoomMessagesById(base: List<RoomMessage>, incoming: List<RoomMessage>): List<RoomMessage> {
        val byId = LinkedHashMap<Int, RoomMessage>()
        (base + incoming).filter { it.id > 0 }.forEach { byId[it.id] = it }
        val confirmed = byId.values.mapNotNull { it.clientMessageId }.toSet()
        val placeholders = (base + incoming).filter { it.id <= 0 && it.clientMessageId !in confirmed }
        return byId.values.sortedWith(MergeRoomMessageIdAscending()) + placeholders.distinctBy { it.clientMessageId ?: it.id }
    }

    internal fun sameRoomDisplaySnapshot(a: List<RoomMessage>, b: List<RoomMessage>): Boolean = a == b

    internal suspend fun touchRoomActivity(roomId: Int, preview: String, at: String?) {
        roomCacheDao.updateActivity(roomId, preview, at ?: Instant.now().toString())
    }

    /** Shows the open room's stored messages, decrypted again (after a key change, say). */
    internal suspend fun reloadRoomMessagesFromCache(roomId: Int) {
        val cached = roomMessageDao.getForRoom(roomId).map { it.toRoomMessage() }
        val shown = try {
            decryptRoomMessagesForDisplay(cached)
        } catch (_: Exception) {
            cached.map { roomMessageDisplayFallback(it) }
        }
        if (activeRoomId == roomId) _roomMessages.value = mergeRoomMessagesById(_roomMessages.value, shown)
    }

    /** A local notification for a room message that is not on screen. */
    internal fun maybeLocalRoomMessageNotification(msg: RoomMessage) {
        if (_privacySettings.value?.notifyMessages == false) return
        val room = socket.roomsList.value.firstOrNull { it.id == msg.roomId }
        YoyoNotificationHelper.showMessage(
            getApplication(), msg.fromId, room?.name ?: "Room", "${msg.fromName ?: "Someone"}: ${msg.previewText()}", msg.id, msg.roomId,
        )
    }

    internal fun openRoomNeedsE2eeHistoryRefresh(): Boolean =
        _roomMessages.value.any { it.body == E2eeManager.FAIL || it.body == E2eeManager.LOCKED || e2ee.isEnvelope(it.body) }

    private fun wireRoomCallbacks() {
        viewModelScope.launch { socket.roomJoined.collect(RoomJoinedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomMembers.collect(RoomMembersCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomHistory.collect(RoomMessagesCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomMessageReceived.collect(RoomMessageCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomMessageDeleted.collect(RoomMessageDeleteCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomMessageUpdated.collect(RoomMessageEditCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomMessageReaction.collect(RoomReactionCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomUserJoined.collect(RoomMemberRefreshCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomTyping.collect(RoomTypingCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomUserLeft.collect(RoomUserLeftCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomE2eeNeedsWraps.collect(RoomE2eeNeedsWrapsCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomE2eeRekey.collect(RoomE2eeRekeyCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomE2eeWrapsUpdated.collect(RoomE2eeWrapsUpdatedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomError.collect(RoomErrorCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomKicked.collect(RoomKickedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomDeleted.collect(RoomDeletedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomsChanged.collect(RoomsChangedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomsList.collect(RoomsListCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomJoinApproved.collect(RoomJoinApprovedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomJoinRejected.collect(RoomJoinDeclinedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.roomJoinRequest.collect(RoomJoinRequestCollector(this@AppViewModel)) }
    }

    init {
        wireChatCollectors()
        wireRoomCallbacks()
        // Each sign-in of the socket re-sends what the open chat and room need, flushes the queue
        // and gap-syncs; key changes re-share history and room keys with this user's devices.
        viewModelScope.launch { socket.authenticated.collect(ConnectionStateCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.e2eeKeysUpdated.collect(SiblingKeyShareCollector(this@AppViewModel, viewModelScope)) }
        // Until the socket lists the rooms, the cached ones show (RoomSummaryFlow).
        viewModelScope.launch {
            val cached = RoomSummaryFlow(roomCacheDao.observeAll()).first()
            if (socket.roomsList.value.isEmpty()) socket.setRoomsList(cached)
        }
    }

    // endregion

    // region calls, stories

    // ── Calls ───────────────────────────────────────────────────────────────

    /** True once the callee has accepted and built its peer connection; earlier offers are parked. */
    @Volatile internal var isCalleeReady = false

    /** An offer that came in before the callee was ready: (sender id, offer). */
    internal var pendingRemoteOffer: Pair<Int, JSONObject>? = null

    /** Set when an outgoing call is placed; sendLocalOffer clears it once the callee accepted. */
    @Volatile internal var outgoingOfferPending = false

    /** Turning local video on after an accepted upgrade; offers and answers wait for it. */
    private var videoUpgradeJob: Job? = null

    private var ringtone: Ringtone? = null

    internal val _showIncoming = MutableStateFlow(false)
    val showIncoming: StateFlow<Boolean> = _showIncoming.asStateFlow()

    val incomingCall: StateFlow<IncomingCallInfo?> = socket.incomingCall
    val speakerOn: StateFlow<Boolean> = audio.speakerOn
    val muted: StateFlow<Boolean> = webrtc.muted
    val remoteVideo: StateFlow<VideoTrack?> = webrtc.remoteVideo
    val localVideo: StateFlow<VideoTrack?> = webrtc.localVideo

    /** The call's own steps (calling, ringing, declined, ...) until WebRTC reports its state. */
    private val _callStatus = MutableStateFlow("")
    val callStatus: StateFlow<String> = combine(_callStatus, webrtc.statusText) { own, rtc -> rtc.ifBlank { own } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "")

    private val _showAddParticipant = MutableStateFlow(false)
    val showAddParticipant: StateFlow<Boolean> = _showAddParticipant.asStateFlow()

    internal val _videoUpgradeIncoming = MutableStateFlow<SocketService.VideoUpgradeRequest?>(null)
    val videoUpgradeIncoming: StateFlow<SocketService.VideoUpgradeRequest?> = _videoUpgradeIncoming.asStateFlow()

    internal val _videoUpgradeWaiting = MutableStateFlow(false)
    val videoUpgradeWaiting: StateFlow<Boolean> = _videoUpgradeWaiting.asStateFlow()

    /** Call-log messages of the local DB whose peer is a contact, newest first. */
    val callLogItems: StateFlow<List<CallLogItem>> =
        combine(messageDao.observeCallLogs(), contactDao.observeAll(), _user) { messages, contacts, user ->
            callLogItems(messages, contacts, user)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Removes the call-log entries from the local DB. */
    fun clearCallLog() {
        viewModelScope.launch {
            messageDao.observeCallLogs().first().forEach { messageDao.deleteById(it.id) }
        }
    }

    /** Places a call: local media and peer connection first, then call_request; the offer goes after the accept. */
    fun startOutgoing(peer: ContactBuddy, kind: CallKind) {
        if (_activeCall.value != null) return
        val me = _user.value?.id ?: e2ee.myUserId
        _activeCall.value = ActiveCall(peer.id, peer.displayName, kind, isOutgoing = true, callId = computeCallId(me, peer.id))
        _callStatus.value = "Calling…"
        viewModelScope.launch {
            try {
                webrtc.loadIceServers(api)
                if (_activeCall.value?.peerId != peer.id) return@launch
                webrtc.prepareLocalMedia(kind == CallKind.VIDEO)
                webrtc.peerId = peer.id
                webrtc.createPeerConnection(IceCandidateSender(this@AppViewModel))
                audio.start(speakerOn = kind == CallKind.VIDEO)
                outgoingOfferPending = true
                socket.emitCallRequest(peer.id, kind)
            } catch (e: Exception) {
                _errorMessage.value = e.message
                hangupLocal(false)
            }
        }
    }

    /** Answers the incoming call: media and peer connection, then call_accept and any parked offer. */
    fun acceptIncoming() {
        val info = socket.incomingCall.value ?: return
        dismissIncoming(info)
        val me = _user.value?.id ?: e2ee.myUserId
        _activeCall.value = ActiveCall(
            info.fromId, info.fromName, info.callType, isOutgoing = false,
            callId = computeCallId(me, info.fromId), answered = true,
        )
        _callStatus.value = "Connecting…"
        viewModelScope.launch {
            try {
                webrtc.loadIceServers(api)
                if (_activeCall.value?.peerId != info.fromId) return@launch
                webrtc.prepareLocalMedia(info.callType == CallKind.VIDEO)
                webrtc.peerId = info.fromId
                webrtc.createPeerConnection(IncomingIceForwarder(this@AppViewModel))
                audio.start(speakerOn = info.callType == CallKind.VIDEO)
                isCalleeReady = true
                socket.emitCallAccept(info.fromId)
                pendingRemoteOffer?.let { (fromId, offer) ->
                    pendingRemoteOffer = null
                    handleIncomingOffer(fromId, offer)
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
                hangupLocal(true)
            }
        }
    }

    fun declineIncoming() {
        val info = socket.incomingCall.value ?: return
        socket.emitCallReject(info.fromId)
        dismissIncoming(info)
    }

    private fun dismissIncoming(info: IncomingCallInfo) {
        socket.clearIncomingCall()
        _showIncoming.value = false
        stopRingtone()
        YoyoNotificationHelper.cancelCall(app, info.fromId)
    }

    fun endCall() {
        hangupLocal(true)
        _callStatus.value = "Call ended"
    }

    /** Tears the call down on this side; [notifyPeer] also sends call_end to the peer. */
    internal fun hangupLocal(notifyPeer: Boolean) {
        val call = _activeCall.value
        if (notifyPeer && call != null) socket.emitCallEnd(call.peerId)
        RingbackPlayer.stop()
        videoUpgradeJob?.cancel()
        videoUpgradeJob = null
        webrtc.hangup()
        audio.stop()
        isCalleeReady = false
        pendingRemoteOffer = null
        outgoingOfferPending = false
        _videoUpgradeIncoming.value = null
        _videoUpgradeWaiting.value = false
        _showAddParticipant.value = false
        _activeCall.value = null
    }

    fun toggleSpeaker() {
        audio.toggleSpeaker()
        RingbackPlayer.updateRoute(app, audio.speakerOn.value)
    }

    fun toggleMute() {
        webrtc.toggleMute()
    }

    internal fun startRingtone() {
        if (ringtone?.isPlaying == true) return
        ringtone = RingtoneManager.getRingtone(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
        runCatching { ringtone?.play() }
    }

    internal fun stopRingtone() {
        runCatching { ringtone?.stop() }
        ringtone = null
    }

    /** A short beep: an incoming video request, or a message in the open room. */
    internal fun playVideoUpgradeAlertSound() {
        viewModelScope.launch {
            runCatching { playBuzzForegroundAlert(ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)) }
        }
    }

    fun openAddParticipant() {
        if (_activeCall.value != null) _showAddParticipant.value = true
    }

    fun closeAddParticipant() {
        _showAddParticipant.value = false
    }

    /** Invites [userIds] into the running call, which the server turns into a group call. */
    fun addParticipants(userIds: List<Int>) {
        val call = _activeCall.value ?: return
        if (userIds.isEmpty()) return
        socket.emitCallAddParticipant(userIds.toList(), call.kind)
        _showAddParticipant.value = false
    }

    fun acceptGroupInvite() {
        val invite = socket.groupInvite.value ?: return
        socket.emitGroupCallJoin(invite.callId)
        socket.clearGroupInvite()
    }

    fun declineGroupInvite() {
        val invite = socket.groupInvite.value ?: return
        socket.emitGroupCallLeave(invite.callId)
        socket.clearGroupInvite()
    }

    fun requestVideoUpgrade() {
        val call = _activeCall.value ?: return
        if (call.kind == CallKind.VIDEO) return
        val me = _user.value?.id ?: e2ee.myUserId
        socket.emitCallVideoUpgradeRequest(call.callId ?: computeCallId(me, call.peerId), me, call.peerId)
    }

    /** Accepted only for the current call, from its peer, with its callId. */
    fun acceptVideoUpgrade() {
        val request = _videoUpgradeIncoming.value ?: return
        val call = _activeCall.value
        if (call == null || call.peerId != request.fromUserId || call.callId != request.callId) {
            _videoUpgradeIncoming.value = null
            return
        }
        socket.emitCallVideoUpgradeAccept(request.callId)
    }

    fun declineVideoUpgrade() {
        val request = _videoUpgradeIncoming.value ?: return
        _videoUpgradeIncoming.value = null
        socket.emitCallVideoUpgradeDecline(request.callId)
    }

    /**
     * Both sides turn their camera on; the side that asked ([localIsResponder] false) then sends a
     * new offer, and the responder's answer waits in awaitVideoUpgradeIfNeeded until its video is on.
     */
    internal fun applyVideoUpgrade(localIsResponder: Boolean) {
        val call = _activeCall.value ?: return
        _activeCall.value = call.copy(kind = CallKind.VIDEO)
        videoUpgradeJob = viewModelScope.launch {
            try {
                webrtc.enableVideo()
                audio.setSpeakerOn(true)
                RingbackPlayer.updateRoute(app, true)
            } catch (e: Exception) {
                _errorMessage.value = e.message
                return@launch
            }
            if (!localIsResponder) sendLocalOffer()
        }
    }

    internal suspend fun awaitVideoUpgradeIfNeeded() {
        videoUpgradeJob?.join()
    }

    private fun wireCalls() {
        socket.onCallRinging = { toId ->
            val call = _activeCall.value
            if (call != null && call.isOutgoing && !call.answered && (toId == 0 || toId == call.peerId)) {
                _callStatus.value = "Ringing…"
                RingbackPlayer.start(app, audio.speakerOn.value)
            }
        }
        socket.onCallAccepted = {
            val call = _activeCall.value
            if (call != null && call.isOutgoing && outgoingOfferPending) {
                RingbackPlayer.stop()
                _activeCall.value = call.copy(answered = true)
                _callStatus.value = "Connecting…"
                viewModelScope.launch { sendLocalOffer() }
            }
        }
        socket.onCallRejected = {
            if (_activeCall.value?.isOutgoing == true) {
                hangupLocal(false)
                _callStatus.value = "Declined"
            }
        }
        socket.onCallEnded = { _ ->
            if (_activeCall.value != null) {
                hangupLocal(false)
                _callStatus.value = "Call ended"
            }
        }
        socket.onCallBusy = { _ ->
            val call = _activeCall.value
            if (call != null && call.isOutgoing) {
                hangupLocal(false)
                _callStatus.value = "Busy"
                _errorMessage.value = "${call.peerName} is busy"
            }
        }
        socket.onCallError = { message ->
            _errorMessage.value = message
            val call = _activeCall.value
            if (call != null && call.isOutgoing && !call.answered) hangupLocal(false)
        }
        socket.onOffer = { fromId, offer -> viewModelScope.launch { handleIncomingOffer(fromId, offer) } }
        socket.onAnswer = { _, answer -> viewModelScope.launch { handleIncomingAnswer(answer) } }
        socket.onIce = { _, candidate ->
            viewModelScope.launch {
                try {
                    handleRemoteCandidate(candidate)
                } catch (e: Exception) {
                    _errorMessage.value = e.message
                }
            }
        }
        viewModelScope.launch { socket.incomingCall.collect(IncomingCallCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.groupInvite.collect(GroupCallInviteCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.callAddParticipantError.collect(ErrorMessageCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.videoUpgradeRequest.collect(VideoUpgradeRequestCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.videoUpgradePending.collect(VideoUpgradeWaitingCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.videoUpgradeAccepted.collect(VideoUpgradeResultCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.videoUpgradeDeclined.collect(VideoUpgradeDeclinedCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.videoUpgradeError.collect(VideoUpgradeErrorCollector(this@AppViewModel)) }
    }

    // ── Stories ─────────────────────────────────────────────────────────────

    private val _stories = MutableStateFlow<List<StoryFeed>>(emptyList())
    val stories: StateFlow<List<StoryFeed>> = _stories.asStateFlow()

    /** Reads the feed; a failed read keeps the feed shown (it is polled again). */
    fun loadStories() {
        viewModelScope.launch {
            try {
                _stories.value = api.fetchStories()
            } catch (_: Exception) {
            }
        }
    }

    fun createTextStory(
        text: String,
        bgColor: String = "#5c2d91",
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        postStory { api.createStoryText(text, bgColor, privacy, audienceIds, selection) }
    }

    fun createImageStory(
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        postStory {
            val upload = api.uploadChatFile(bytes, filename, mime)
            api.createStoryImage(caption, upload.url, upload.mime.ifBlank { mime }, privacy, audienceIds, selection)
        }
    }

    fun createVideoStory(
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
        durationMs: Long?,
        privacy: String,
        audienceIds: List<Int>,
        selection: StoryMusicSelection?,
    ) {
        postStory {
            val upload = api.uploadChatFile(bytes, filename, mime)
            api.createStoryVideo(caption, upload.url, upload.mime.ifBlank { mime }, privacy, durationMs, audienceIds, selection)
        }
    }

    /** Runs one story post, then reloads the feed; a failure shows its message. */
    private fun postStory(post: suspend () -> StoryItem) {
        viewModelScope.launch {
            try {
                post()
                _stories.value = api.fetchStories()
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun reshareStory(storyId: Int, privacy: String, audienceIds: List<Int>) {
        postStory { reshareStory(api, storyId, privacy, audienceIds) }
    }

    /** A new audience for one of my stories; the feed shows the story as the server returns it. */
    fun updateStoryPrivacy(storyId: Int, privacy: String, audienceIds: List<Int>) {
        viewModelScope.launch {
            try {
                val story = api.updateStoryPrivacy(storyId, privacy, audienceIds)
                _stories.value = _stories.value.map { feed ->
                    feed.copy(stories = feed.stories.map { if (it.id == storyId) story else it })
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun deleteStory(id: Int) {
        viewModelScope.launch {
            try {
                api.deleteStory(id)
                _stories.value = _stories.value
                    .map { feed -> feed.copy(stories = feed.stories.filter { it.id != id }) }
                    .filter { it.stories.isNotEmpty() }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    fun reactToStory(id: Int, reactionType: String) {
        viewModelScope.launch {
            try {
                val story = api.reactToStory(id, reactionType)
                _stories.value = _stories.value.map { feed ->
                    feed.copy(stories = feed.stories.map { if (it.id == id) story else it })
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** A reply to a story goes to its author as a direct message. */
    fun replyStory(ownerId: Int, text: String) {
        val owner = contactListItems.value.firstOrNull { it.buddy.id == ownerId }?.buddy
            ?: _stories.value.firstOrNull { it.user.id == ownerId }?.user?.let { ContactBuddy(it.id, it.yahooId, it.displayName) }
            ?: return
        sendDirectMessage(owner, text)
    }

    /** Tells the server this user saw the story, and marks it viewed in the feed. */
    fun markStoryViewed(storyId: Int) {
        viewModelScope.launch {
            try {
                api.markStoryViewed(storyId)
            } catch (e: Exception) {
                _errorMessage.value = e.message
                return@launch
            }
            _stories.value = _stories.value.map { feed ->
                if (feed.stories.none { it.id == storyId }) return@map feed
                val seen = feed.stories.map { if (it.id == storyId) it.copy(viewed = true) else it }
                feed.copy(stories = seen, hasUnviewed = feed.hasUnviewed && seen.any { !it.viewed })
            }
        }
    }

    fun loadStorySounds(sort: String, onResult: (List<StorySound>) -> Unit) {
        viewModelScope.launch { loadStorySounds(onResult, this@AppViewModel, sort) }
    }

    fun loadStoryViewers(storyId: Int, onResult: (List<StoryViewerInfo>) -> Unit) {
        viewModelScope.launch { loadStoryViewers(onResult, this@AppViewModel, storyId) }
    }

    /**
     * Uploads an audio file, adds it to the sound library and hands back the selection for a
     * story. Without a [title] the server names the sound after the file.
     */
    fun uploadAndSelectStoryMusic(
        bytes: ByteArray,
        filename: String,
        mime: String,
        title: String? = null,
        onResult: (StoryMusicSelection) -> Unit,
    ) {
        viewModelScope.launch {
            try {
                val upload = api.uploadChatFile(bytes, filename, mime)
                val sound = registerStorySound(api, upload.url, upload.mime.ifBlank { mime }, title, null)
                onResult(
                    StoryMusicSelection(
                        soundId = sound.id,
                        musicUrl = sound.url,
                        musicMime = sound.mime,
                        title = sound.title,
                        artist = sound.artist,
                    ),
                )
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    init {
        wireCalls()
    }
    // endregion
}
