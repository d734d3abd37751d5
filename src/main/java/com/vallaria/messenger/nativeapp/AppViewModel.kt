package com.vallaria.messenger.nativeapp

import android.app.Application
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.ApiException
import com.vallaria.messenger.nativeapp.data.AppPreferences
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.CallLogItem
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.E2eeManager
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.data.LinkedDevice
import com.vallaria.messenger.nativeapp.data.SessionStore
import com.vallaria.messenger.nativeapp.data.SharedContentDraft
import com.vallaria.messenger.nativeapp.data.StoryFeed
import com.vallaria.messenger.nativeapp.data.StoryItem
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection
import com.vallaria.messenger.nativeapp.data.StorySound
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo
import com.vallaria.messenger.nativeapp.data.UserSettings
import com.vallaria.messenger.nativeapp.data.YoyoUser
import com.vallaria.messenger.nativeapp.data.computeCallId
import com.vallaria.messenger.nativeapp.data.createStoryImage
import com.vallaria.messenger.nativeapp.data.createStoryText
import com.vallaria.messenger.nativeapp.data.createStoryVideo
import com.vallaria.messenger.nativeapp.data.db.toEntity
import com.vallaria.messenger.nativeapp.data.postAuth
import com.vallaria.messenger.nativeapp.data.db.AppDatabase
import com.vallaria.messenger.nativeapp.data.registerStorySound
import com.vallaria.messenger.nativeapp.data.reshareStory
import com.vallaria.messenger.nativeapp.media.RingbackPlayer
import com.vallaria.messenger.nativeapp.push.YoyoNotificationHelper
import com.vallaria.messenger.nativeapp.socket.SocketService
import com.vallaria.messenger.nativeapp.webrtc.AudioRouter
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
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

    fun deleteStory(id: Int) {
        viewModelScope.launch {
            try {
                api.requestJson("DELETE", "/api/stories/$id", null, true)
                _stories.value = _stories.value
                    .map { feed -> feed.copy(stories = feed.stories.filter { it.id != id }) }
                    .filter { it.stories.isNotEmpty() }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** Sending the same reaction again takes it back; the server returns the story as it is now. */
    fun reactToStory(id: Int, reactionType: String) {
        viewModelScope.launch {
            try {
                val json = api.requestJson("POST", "/api/stories/$id/react", JSONObject().put("emoji", reactionType), true)
                val story = ApiClient.parseStoryItem(json.getJSONObject("story")) ?: return@launch
                _stories.value = _stories.value.map { feed ->
                    feed.copy(stories = feed.stories.map { if (it.id == id) story else it })
                }
            } catch (e: Exception) {
                _errorMessage.value = e.message
            }
        }
    }

    /** Tells the server this user saw the story, and marks it viewed in the feed. */
    fun markStoryViewed(storyId: Int) {
        viewModelScope.launch {
            try {
                api.requestJson("POST", "/api/stories/$storyId/view", null, true)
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
    // endregion part 3
}
