package com.vallaria.messenger.nativeapp

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ApiException
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatBackupService
import com.vallaria.messenger.nativeapp.data.AppPreferences
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.E2eeManager
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.approveLinkedDevice
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import com.vallaria.messenger.nativeapp.data.db.toChatMessage
import com.vallaria.messenger.nativeapp.data.db.toEntity
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.data.submitFeedback
import com.vallaria.messenger.nativeapp.data.updateSettings
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.data.db.AppDatabase
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.ui.theme.AppThemeMode
import com.vallaria.messenger.nativeapp.webrtc.AudioRouter
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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

    // ── Part 1: session/auth ────────────────────────────────────────────────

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
        socket.disconnect()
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
     * applyPendingNotificationDeepLink opens when the socket signs in.
     */
    fun openFromNotification(peerId: Int, messageId: Int?, roomId: Int?) {
        prefs.savePendingNotificationDeepLink(peerId, messageId, roomId)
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

    // ── Part 1: contacts ────────────────────────────────────────────────────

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

    /** Chat settings of one contact; null leaves a setting as it is. */
    fun setContactSettings(contact: ContactBuddy, pinned: Boolean?, muted: Boolean?, archived: Boolean?) {
        contactCall {
            socket.setContactGroups(api.setContactPrefs(contact.id, pinned = pinned, muted = muted, archived = archived))
            updateOpenChat(contact.id) {
                it.copy(pinned = pinned ?: it.pinned, muted = muted ?: it.muted, archived = archived ?: it.archived)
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

    // ── Part 1: settings/privacy ────────────────────────────────────────────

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

    fun submitFeedback(category: String, subject: String, body: String) {
        settingsCall {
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

    /** Checks that the server lists this device's E2EE key for the signed-in user. */
    fun verifyEncryptionKeys() {
        profileCall {
            val myId = _user.value?.id ?: return@profileCall
            e2ee.ensureReady(myId)
            val listed = api.fetchE2eePeerKey(myId).devices.any { it.deviceId == e2ee.getMyDeviceId() }
            _profileBanner.value =
                if (listed) "Encryption keys verified for this device" else "This device's encryption key is not on the server"
        }
    }

    /** Seals a text for our own devices and opens it again with this device's key. */
    fun runSelfTest() {
        profileCall {
            val myId = _user.value?.id ?: return@profileCall
            e2ee.ensureReady(myId)
            if (!e2ee.enabled) {
                _profileBanner.value = "End-to-end encryption is off on this server"
                return@profileCall
            }
            val probe = "yoyo self-test " + System.currentTimeMillis()
            val sealed = e2ee.encryptText(probe, myId)
            val ok = e2ee.isEnvelope(sealed) && e2ee.decryptText(sealed, myId) == probe
            _profileBanner.value = if (ok) "Encryption self-test passed" else "Encryption self-test failed"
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

    // ── Part 1: devices ─────────────────────────────────────────────────────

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

    // ── Part 1: app lock ────────────────────────────────────────────────────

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

    // Parts 2 and 3 keep their members inside their regions below. A region that wires collectors
    // ends with its own init { } block; it runs after all the state above is set up.

    // region part 2: direct chat messages, media/uploads, rooms (issue 9)
    // endregion part 2

    // region part 3: calls, stories (issue 10)
    // endregion part 3
}
