package com.vallaria.messenger.nativeapp

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ApiException
import com.vallaria.messenger.nativeapp.data.AppPreferences
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.E2eeManager
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.db.toEntity
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.data.db.AppDatabase
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.webrtc.AudioRouter
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    /**
     * Ends the session on the server and on this device: the device's E2EE key is revoked, the
     * socket closed, the stored tokens and user wiped, and every cached table emptied.
     */
    fun logout() {
        viewModelScope.launch {
            val refresh = session.refreshToken.orEmpty()
            runCatching { api.requestJson("POST", "/api/auth/logout", JSONObject().put("refreshToken", refresh), true) }
            runCatching { e2ee.revokeMyDeviceKey() }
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
            _user.value = null
            _isLoggedIn.value = false
        }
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

    private fun wireSession() {
        socket.onAuthFailed = { recoverAuth() }
    }

    // ── Part 1: contacts ────────────────────────────────────────────────────

    internal val _addContactBusy = MutableStateFlow(false)
    val addContactBusy: StateFlow<Boolean> = _addContactBusy.asStateFlow()
    internal val _addContactError = MutableStateFlow<String?>(null)
    val addContactError: StateFlow<String?> = _addContactError.asStateFlow()
    internal val _addContactSuccess = MutableStateFlow(false)
    val addContactSuccess: StateFlow<Boolean> = _addContactSuccess.asStateFlow()

    /** Reads the contact groups over HTTP and hands them to the socket's contact state. */
    internal suspend fun refreshContactsFromApi() {
        if (!session.hasSession()) return
        try {
            val json = api.requestJson("GET", "/api/contacts", null, true)
            socket.setContactGroups(ApiClient.parseContactGroups(json.opt("contacts")))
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

    private fun wireContacts() {
        viewModelScope.launch { socket.contactGroups.collect(ContactGroupsCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.contactError.collect(AddContactErrorCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.contactAddedEvent.collect(AddContactSuccessCollector(this@AppViewModel)) }
        viewModelScope.launch { socket.messageError.collect(OpenChatBlockCollector(this@AppViewModel)) }
    }

    // ── Part 1: settings/privacy ────────────────────────────────────────────

    private fun wireSettings() {
        viewModelScope.launch { socket.featureFlagsUpdated.collect(FeatureFlagsCollector(this@AppViewModel)) }
    }

    // ── Part 1: devices ─────────────────────────────────────────────────────

    private val _linkedDevices = MutableStateFlow<List<LinkedDevice>>(emptyList())
    val linkedDevices: StateFlow<List<LinkedDevice>> = _linkedDevices.asStateFlow()
    private val _devicesBusy = MutableStateFlow(false)
    val devicesBusy: StateFlow<Boolean> = _devicesBusy.asStateFlow()

    /** GET /api/devices: this account's signed-in and linked devices. */
    fun loadLinkedDevices() {
        viewModelScope.launch {
            _devicesBusy.value = true
            try {
                val arr = api.requestJson("GET", "/api/devices", null, true).optJSONArray("devices")
                _linkedDevices.value = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                    arr?.optJSONObject(i)?.let(::parseLinkedDevice)
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            } finally {
                _devicesBusy.value = false
            }
        }
    }

    private fun parseLinkedDevice(o: JSONObject): LinkedDevice? {
        if (!o.has("id")) return null
        fun str(key: String): String? = if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }
        return LinkedDevice(
            id = o.optInt("id"),
            deviceType = str("deviceType") ?: "phone",
            platform = str("platform") ?: "unknown",
            displayName = str("displayName") ?: "Device",
            clientName = str("clientName"),
            linkedAt = str("linkedAt"),
            lastSeenAt = str("lastSeenAt"),
            revokedAt = str("revokedAt"),
        )
    }

    private fun wireDevices() {
        viewModelScope.launch { socket.deviceListUpdated.collect(LinkedDevicesCollector(this@AppViewModel)) }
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
