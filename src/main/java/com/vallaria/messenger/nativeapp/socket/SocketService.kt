/*
 * Keeps one Socket.IO connection to the chat server, signs in over it, and turns server events
 * into observable state and event streams for contacts, direct messages, calls and rooms.
 * connect() clears state, builds a socket, binds every handler, opens it and starts an 8-second
 * sign-in timer. That timer either resends authenticate or rebuilds the socket, up to three times.
 * Handlers read the first JSON argument and drop payloads that lack required ids. They publish on
 * the main thread, through StateFlows for current state, buffered SharedFlows for one-off events,
 * and nullable callbacks for call and WebRTC signalling. The emit methods each send one event
 * built from their arguments and do nothing while no socket exists. Contact presence and room
 * unread counts are patched in memory between full lists from the server.
 */
package com.vallaria.messenger.nativeapp.socket

import com.vallaria.messenger.nativeapp.data.ApiClient
import com.vallaria.messenger.nativeapp.data.BuzzEvent
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ChatMessage
import com.vallaria.messenger.nativeapp.data.ContactBuddy
import com.vallaria.messenger.nativeapp.data.IncomingCallInfo
import com.vallaria.messenger.nativeapp.data.MessageReaction
import com.vallaria.messenger.nativeapp.data.RoomErrorEvent
import com.vallaria.messenger.nativeapp.data.RoomMember
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Socket.io client for connect, authenticate, contacts, calls and rooms.
 */
class SocketService {

    /**
     * Built only by the two group-call invite handlers. An invite without a callId is dropped
     * before this is created, and a missing hostId becomes 0. silent comes from the payload's
     * "silent" flag and defaults to false.
     */
    data class GroupCallInvite(
        val callId: String,
        val callType: CallKind,
        val hostName: String,
        val hostId: Int,
        val silent: Boolean = false,
    )

    /**
     * Every socket callback hands its work to this scope, so state flows are written and callbacks
     * are invoked on the main thread. Main.immediate runs the block inline when the caller is
     * already on the main thread. The SupervisorJob keeps one failing handler from cancelling the
     * timer or other handlers.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The single live socket, or null. disconnectSocketOnly() is the only place that clears it,
     * and connect() replaces it. Every emit method goes through a safe call on this field, so
     * calls made while it is null are silently lost.
     */
    private var socket: Socket? = null

    /**
     * This is true only between this socket's "connect" event and a reset or teardown.
     * emitAuthenticate() and the auth timer read it to choose between resending authenticate and
     * rebuilding the socket. It is internal so other code in the module can write it, while
     * observers get the read-only view.
     */
    internal val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected.asStateFlow()
    /**
     * The access token stored by connect(). It is reused by emitAuthenticate(), ensureConnected()
     * and the retry timer. disconnect() nulls it, which makes those three do nothing and keeps a
     * pending retry from reconnecting.
     */
    private var token: String? = null
    /**
     * Passed back into connect() on every rebuild so that reconnects keep the same value. It is
     * written only by connect() and disconnect().
     */
    internal var expectedUserId: Int? = null
        private set
    /**
     * The timer checks this flag after each 8-second wait. ensureConnected() reads it to choose
     * between a presence and contacts refresh and a fresh authenticate. connect(), disconnect()
     * and auth_error all reset it to false.
     */
    internal val _authenticated = MutableStateFlow(false)
    val authenticated: StateFlow<Boolean> = _authenticated.asStateFlow()

    /** User id confirmed by server after authenticate. */
    internal val _authUserId = MutableStateFlow<Int?>(null)
    val authUserId: StateFlow<Int?> = _authUserId.asStateFlow()

    /**
     * Maps each group name to its buddies. setContactGroups() drops empty groups, while
     * applyContacts() stores the parsed groups as they come. applyPresence() edits entries in
     * place through copies, and clearContacts() empties the map at connect and disconnect.
     */
    private val _contactGroups = MutableStateFlow<Map<String, List<ContactBuddy>>>(emptyMap())
    val contactGroups: StateFlow<Map<String, List<ContactBuddy>>> = _contactGroups.asStateFlow()
    /**
     * Short connection text for the UI, such as "Connecting…", "Signing in…", "Retrying…" or a
     * failure text. An empty string means there is nothing to show.
     */
    internal val _statusLabel = MutableStateFlow("")
    val statusLabel: StateFlow<String> = _statusLabel.asStateFlow()
    /**
     * Holds the latest connect or sign-in failure text. It is cleared on connect(), disconnect()
     * and each successful transport connect.
     */
    internal val _lastError = MutableStateFlow<String?>(null)
    val lastError: StateFlow<String?> = _lastError.asStateFlow()

    /**
     * The single pending incoming one-to-one call. A newer call_incoming overwrites it instead of
     * queueing. seedIncomingCall() can also set it from outside the socket.
     */
    internal val _incomingCall = MutableStateFlow<IncomingCallInfo?>(null)
    val incomingCall: StateFlow<IncomingCallInfo?> = _incomingCall.asStateFlow()

    // Call signalling callbacks
    var onCallRinging: ((Int) -> Unit)? = null
    var onCallAccepted: (() -> Unit)? = null
    var onCallRejected: (() -> Unit)? = null
    var onCallEnded: ((String) -> Unit)? = null
    var onCallBusy: ((String) -> Unit)? = null
    var onCallError: ((String) -> Unit)? = null
    /**
     * Each WebRTC callback receives the sender's id and the nested offer, answer or candidate
     * object. It fires only when both are present. A null callback means the event is read and
     * then discarded.
     */
    var onOffer: ((Int, JSONObject) -> Unit)? = null
    var onAnswer: ((Int, JSONObject) -> Unit)? = null
    var onIce: ((Int, JSONObject) -> Unit)? = null
    /**
     * Invoked after the server's auth_error, once the timer has been cancelled and the sign-in
     * flags cleared. The retry loop does not run again until something calls connect() or
     * ensureConnected().
     */
    var onAuthFailed: (() -> Unit)? = null

    /**
     * Holds the one pending sign-in timer. Each scheduleAuthTimeout() cancels the previous job
     * before launching a new one, so at most one wait is active. disconnect() and auth_error
     * cancel it.
     */
    internal var authTimeoutJob: Job? = null
    /**
     * Counts timer-driven retries, from 0 to 3. connect() resets it to 0, so any caller that
     * connects gets a fresh budget. The timer puts its own count back after rebuilding the socket.
     */
    internal var authRetryCount = 0

    /**
     * Like the other SharedFlows here, this has no replay. tryEmit never suspends, an event sent
     * while no collector is subscribed is lost, and once the buffer is full the event is dropped.
     * The pair holds the contact id and that contact's parsed messages.
     */
    internal val _messageHistory = MutableSharedFlow<Pair<Int, List<ChatMessage>>>(extraBufferCapacity = 8)
    val messageHistory: SharedFlow<Pair<Int, List<ChatMessage>>> = _messageHistory.asSharedFlow()

    /**
     * The larger buffer of 32 covers bursts of incoming messages reaching a slow collector.
     * Messages that ChatMessage.from rejects never reach it.
     */
    internal val _messageReceived = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32)
    val messageReceived: SharedFlow<ChatMessage> = _messageReceived.asSharedFlow()

    internal val _messageSent = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 32)
    val messageSent: SharedFlow<ChatMessage> = _messageSent.asSharedFlow()

    internal val _messageError = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messageError: SharedFlow<String> = _messageError.asSharedFlow()

    // Emitted when a message is deleted (messageId, scope)
    internal val _messageDeleted = MutableSharedFlow<Pair<Int, String>>(extraBufferCapacity = 16)
    val messageDeleted: SharedFlow<Pair<Int, String>> = _messageDeleted.asSharedFlow()

    // Emitted when a message is updated/edited
    internal val _messageUpdated = MutableSharedFlow<ChatMessage>(extraBufferCapacity = 16)
    val messageUpdated: SharedFlow<ChatMessage> = _messageUpdated.asSharedFlow()

    /**
     * Carries the contact id from a thread_cleared event. Events without a usable contactId are
     * dropped.
     */
    internal val _threadCleared = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val threadCleared: SharedFlow<Int> = _threadCleared.asSharedFlow()

    internal val _buzzReceived = MutableSharedFlow<BuzzEvent>(extraBufferCapacity = 8)
    val buzzReceived: SharedFlow<BuzzEvent> = _buzzReceived.asSharedFlow()

    internal val _userTyping = MutableSharedFlow<Pair<Int, Boolean>>(extraBufferCapacity = 16)
    val userTyping: SharedFlow<Pair<Int, Boolean>> = _userTyping.asSharedFlow()

    // Full reaction snapshot for a DM message (messageId, reactions)
    internal val _messageReaction = MutableSharedFlow<Pair<Int, List<MessageReaction>>>(extraBufferCapacity = 16)
    val messageReaction: SharedFlow<Pair<Int, List<MessageReaction>>> = _messageReaction.asSharedFlow()

    // (delivered message ids, peer or room id)
    internal val _messageDelivered = MutableSharedFlow<Pair<List<Int>, Int>>(extraBufferCapacity = 16)
    val messageDelivered: SharedFlow<Pair<List<Int>, Int>> = _messageDelivered.asSharedFlow()

    // (read message ids, chat or room id)
    internal val _messageRead = MutableSharedFlow<Pair<List<Int>, Int>>(extraBufferCapacity = 16)
    val messageRead: SharedFlow<Pair<List<Int>, Int>> = _messageRead.asSharedFlow()

    // Group call invites
    private val _groupInvite = MutableStateFlow<GroupCallInvite?>(null)
    /**
     * Unlike the SharedFlows, a StateFlow keeps the last invite until clearGroupInvite() runs, so
     * a collector that subscribes late still sees it. A newer invite replaces the older one.
     */
    val groupInvite: StateFlow<GroupCallInvite?> = _groupInvite.asStateFlow()
    fun clearGroupInvite() {
        _groupInvite.value = null
    }

    // Contact mutation feedback
    internal val _contactError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val contactError: SharedFlow<String> = _contactError.asSharedFlow()
    // Emitted when the server confirms a new contact was added
    internal val _contactAddedEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val contactAddedEvent: SharedFlow<Unit> = _contactAddedEvent.asSharedFlow()

    // ── Device list watch ─────────────────────────────────────────────────────
    // Emitted when the account's device list changes.
    internal val _deviceListUpdated = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * Signals only that the device list changed; the event carries no data.
     */
    val deviceListUpdated: SharedFlow<Unit> = _deviceListUpdated.asSharedFlow()

    // — Feature flags pushed by the server.
    internal val _featureFlagsUpdated =
        MutableSharedFlow<org.json.JSONObject>(extraBufferCapacity = 4)
    /**
     * Delivers the raw flags object from the server's push, without parsing it.
     */
    val featureFlagsUpdated: SharedFlow<org.json.JSONObject> =
        _featureFlagsUpdated.asSharedFlow()

    // ── Announced E2EE key change ─────────────────────────────────────────────
    // Carries the userId of a contact whose E2EE keys changed.
    internal val _e2eeKeysUpdated = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val e2eeKeysUpdated: SharedFlow<Int> = _e2eeKeysUpdated.asSharedFlow()

    /**
     * Carries the error text from call_add_participant_error, or a default message when the
     * payload has none.
     */
    internal val _callAddParticipantError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val callAddParticipantError: SharedFlow<String> = _callAddParticipantError.asSharedFlow()

    /**
     * Built from call_video_upgrade_request after callId has been trimmed and checked to be
     * non-empty. Missing user ids become 0 and a missing name becomes "Someone".
     */
    data class VideoUpgradeRequest(
        val callId: String,
        val fromUserId: Int,
        val toUserId: Int,
        val fromName: String,
        val fromYahooId: String,
    )

    internal val _videoUpgradeRequest = MutableSharedFlow<VideoUpgradeRequest>(extraBufferCapacity = 4)
    val videoUpgradeRequest: SharedFlow<VideoUpgradeRequest> = _videoUpgradeRequest.asSharedFlow()

    /**
     * Carries the trimmed callId, and only when it is non-empty.
     */
    internal val _videoUpgradePending = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val videoUpgradePending: SharedFlow<String> = _videoUpgradePending.asSharedFlow()

    /**
     * The pair is the trimmed callId and the accepting user's id, with 0 when fromUserId is
     * missing.
     */
    internal val _videoUpgradeAccepted = MutableSharedFlow<Pair<String, Int>>(extraBufferCapacity = 4)
    val videoUpgradeAccepted: SharedFlow<Pair<String, Int>> = _videoUpgradeAccepted.asSharedFlow()

    internal val _videoUpgradeDeclined = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val videoUpgradeDeclined: SharedFlow<Unit> = _videoUpgradeDeclined.asSharedFlow()

    internal val _videoUpgradeError = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val videoUpgradeError: SharedFlow<String> = _videoUpgradeError.asSharedFlow()


    /**
     * requestId is nullable, so a request can arrive without its own id.
     */
    data class RoomJoinRequestEvent(
        val roomId: Int,
        val roomName: String,
        val fromId: Int,
        val fromName: String,
        val requestId: Int?
    )

    /**
     * Replaced in full by the rooms_list event or setRoomsList(). Between those, bumpRoomUnread()
     * and clearRoomUnread() adjust single entries, and the next full list overwrites those local
     * counts.
     */
    internal val _roomsList = MutableStateFlow<List<RoomSummary>>(emptyList())
    val roomsList: StateFlow<List<RoomSummary>> = _roomsList.asStateFlow()

    internal val _roomsChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val roomsChanged: SharedFlow<Unit> = _roomsChanged.asSharedFlow()

    internal val _roomJoined = MutableSharedFlow<Pair<RoomSummary, List<RoomMember>>>(extraBufferCapacity = 4)
    val roomJoined: SharedFlow<Pair<RoomSummary, List<RoomMember>>> = _roomJoined.asSharedFlow()

    internal val _roomLeft = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val roomLeft: SharedFlow<Int> = _roomLeft.asSharedFlow()

    internal val _roomError = MutableSharedFlow<RoomErrorEvent>(extraBufferCapacity = 8)
    val roomError: SharedFlow<RoomErrorEvent> = _roomError.asSharedFlow()

    internal val _roomMembers = MutableSharedFlow<Pair<Int, List<RoomMember>>>(extraBufferCapacity = 4)
    val roomMembers: SharedFlow<Pair<Int, List<RoomMember>>> = _roomMembers.asSharedFlow()

    internal val _roomHistory = MutableSharedFlow<Pair<Int, List<RoomMessage>>>(extraBufferCapacity = 4)
    val roomHistory: SharedFlow<Pair<Int, List<RoomMessage>>> = _roomHistory.asSharedFlow()

    internal val _roomMessageReceived = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 32)
    val roomMessageReceived: SharedFlow<RoomMessage> = _roomMessageReceived.asSharedFlow()

    /**
     * The triple is (roomId, messageId, scope). scope falls back to "me" when the server omits it.
     */
    internal val _roomMessageDeleted = MutableSharedFlow<Triple<Int, Int, String>>(extraBufferCapacity = 16)
    val roomMessageDeleted: SharedFlow<Triple<Int, Int, String>> = _roomMessageDeleted.asSharedFlow()

    internal val _roomMessageUpdated = MutableSharedFlow<RoomMessage>(extraBufferCapacity = 16)
    val roomMessageUpdated: SharedFlow<RoomMessage> = _roomMessageUpdated.asSharedFlow()

    internal val _roomMessageReaction = MutableSharedFlow<Pair<Int, List<MessageReaction>>>(extraBufferCapacity = 16)
    val roomMessageReaction: SharedFlow<Pair<Int, List<MessageReaction>>> = _roomMessageReaction.asSharedFlow()

    internal val _roomUserJoined = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val roomUserJoined: SharedFlow<Int> = _roomUserJoined.asSharedFlow()

    /**
     * The pair is (roomId, selfLeft), where selfLeft defaults to false.
     */
    internal val _roomUserLeft = MutableSharedFlow<Pair<Int, Boolean>>(extraBufferCapacity = 4)
    val roomUserLeft: SharedFlow<Pair<Int, Boolean>> = _roomUserLeft.asSharedFlow()

    internal val _roomKicked = MutableSharedFlow<Pair<Int, String>>(extraBufferCapacity = 4)
    val roomKicked: SharedFlow<Pair<Int, String>> = _roomKicked.asSharedFlow()

    internal val _roomDeleted = MutableSharedFlow<Int>(extraBufferCapacity = 4)
    val roomDeleted: SharedFlow<Int> = _roomDeleted.asSharedFlow()

    internal val _roomJoinApproved = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val roomJoinApproved: SharedFlow<String> = _roomJoinApproved.asSharedFlow()

    internal val _roomJoinRejected = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val roomJoinRejected: SharedFlow<String> = _roomJoinRejected.asSharedFlow()

    internal val _roomJoinRequest = MutableSharedFlow<RoomJoinRequestEvent>(extraBufferCapacity = 8)
    val roomJoinRequest: SharedFlow<RoomJoinRequestEvent> = _roomJoinRequest.asSharedFlow()

    /**
     * The incoming event carries the flag under "typing", which defaults to false. fromName falls
     * back to an empty string.
     */
    data class RoomTypingEvent(
        val roomId: Int,
        val fromId: Int,
        val fromName: String,
        val isTyping: Boolean,
    )

    internal val _roomTyping = MutableSharedFlow<RoomTypingEvent>(extraBufferCapacity = 16)
    val roomTyping: SharedFlow<RoomTypingEvent> = _roomTyping.asSharedFlow()

    /**
     * Emitted only when the payload has both a roomId and a userId.
     */
    data class RoomE2eeNeedsWrapsEvent(val roomId: Int, val userId: Int)
    internal val _roomE2eeNeedsWraps =
        MutableSharedFlow<RoomE2eeNeedsWrapsEvent>(extraBufferCapacity = 8)
    val roomE2eeNeedsWraps: SharedFlow<RoomE2eeNeedsWrapsEvent> =
        _roomE2eeNeedsWraps.asSharedFlow()

    /**
     * Pairs a room id with the key version from a rekey event.
     */
    data class RoomE2eeRekeyEvent(val roomId: Int, val keyVersion: Int)
    internal val _roomE2eeRekey = MutableSharedFlow<RoomE2eeRekeyEvent>(extraBufferCapacity = 8)
    val roomE2eeRekey: SharedFlow<RoomE2eeRekeyEvent> = _roomE2eeRekey.asSharedFlow()

    internal val _roomE2eeWrapsUpdated = MutableSharedFlow<Int>(extraBufferCapacity = 8)
    val roomE2eeWrapsUpdated: SharedFlow<Int> = _roomE2eeWrapsUpdated.asSharedFlow()


    /**
     * Starts a fresh session. Previous sign-in state and contacts are wiped first so that no stale
     * data survives a token or account change. Calling it again while connected tears down the old
     * socket and resets the retry budget to 0.
     */
    fun connect(accessToken: String, userId: Int?) {
        token = accessToken
        expectedUserId = userId
        authRetryCount = 0
        clearContacts()
        _authenticated.value = false
        _authUserId.value = null
        _statusLabel.value = "Connecting…"
        _lastError.value = null
        // The old socket must go before the new one exists. Otherwise its listeners would keep
        // writing into the shared flows alongside the new socket.
        disconnectSocketOnly()

        // Only the websocket transport is used, with no polling fallback. The library reconnects
        // without limit, and its wait grows from 1 s up to an 8 s cap between attempts.
        val opts = IO.Options().apply {
            path = "/socket.io/"
            transports = arrayOf("websocket")
            reconnection = true
            reconnectionAttempts = Int.MAX_VALUE
            reconnectionDelay = 1_000L
            reconnectionDelayMax = 8_000L
            // Builds a new manager rather than reusing a cached connection to the same host, so
            // each connect() really opens its own link.
            forceNew = true
        }
        val sock = IO.socket(URI.create(ApiClient.BASE_URL), opts)
        socket = sock
        // Handlers are bound before connect() so that an early "connect" event cannot be missed.
        bindEvents(sock)
        sock.connect()
        // Starts the 8-second sign-in watchdog. If the server has not answered with a successful
        // authentication by then, the timer retries.
        scheduleAuthTimeout()
    }

    /**
     * A full sign-out. The timer is cancelled first so that a pending retry cannot reconnect. The
     * token and user id are then cleared, which also blocks any retry already past its wait,
     * because the retry branch needs a token.
     */
    fun disconnect() {
        // Cancel the timer before anything else.
        authTimeoutJob?.cancel()
        clearContacts()
        disconnectSocketOnly()
        // Nulling the token makes emitAuthenticate(), ensureConnected() and the retry branch
        // return early.
        token = null
        expectedUserId = null
        _authenticated.value = false
        _authUserId.value = null
        _connected.value = false
        _statusLabel.value = ""
        _lastError.value = null
        _incomingCall.value = null
    }

    /**
     * Cheap to call whenever the app needs the session. Without a stored token it does nothing. A
     * signed-in live socket gets a presence and contacts refresh. A live socket that is not signed
     * in gets authenticate again. Anything else rebuilds the socket.
     */
    fun ensureConnected() {
        val t = token ?: return
        // A socket that exists but reports itself disconnected falls through to a full connect().
        socket?.let {
            if (it.connected()) {
                if (_authenticated.value) {
                    emitPresence(visible = true, activeChatId = null, activeRoomId = null)
                    requestContacts()
                    _statusLabel.value = ""
                } else {
                    // The retry count is not reset here, so this restarts the 8-second wait within
                    // the current budget.
                    emitAuthenticate()
                    scheduleAuthTimeout()
                }
                return
            }
        }
        // This path resets authRetryCount through connect().
        connect(t, expectedUserId)
    }

    fun clearContacts() {
        _contactGroups.value = emptyMap()
    }

    /**
     * Groups with no buddies are removed. For example, {"Friends": [a], "Family": []} is stored as
     * {"Friends": [a]}.
     */
    fun setContactGroups(groups: Map<String, List<ContactBuddy>>) {
        _contactGroups.value = groups.filter { it.value.isNotEmpty() }
    }

    /** Updates in-memory contact presence labels. */
    fun applyPresence(
        userId: Int,
        status: String?,
        statusMessage: String?,
        lastSeenAt: String? = null,
    ) {
        // With no contact list loaded there is nothing to patch, and the update is dropped rather
        // than held until later.
        if (_contactGroups.value.isEmpty()) return
        var changed = false
        val next = _contactGroups.value.mapValues { (_, buddies) ->
            buddies.map { b ->
                if (b.id == userId) {
                    // This is set for every match, even when the values end up unchanged. A user
                    // listed in several groups is updated in each of them.
                    changed = true
                    // The comparison ignores case, so "Offline" and "INVISIBLE" also count. A null
                    // status is never offline.
                    val offline = status.equals("offline", true) || status.equals("invisible", true)
                    // A null status keeps the buddy's current status.
                    val s = status ?: b.status
                    // The message has no such fallback. A null or blank statusMessage clears the
                    // buddy's message rather than keeping it.
                    val msg = statusMessage?.ifBlank { null }
                    // An explicit lastSeenAt wins, and a blank one becomes null. Without it, an
                    // offline update keeps the buddy's previous last-seen, and any other update
                    // clears it. For example, status "online" with no lastSeenAt gives null.
                    val last = when {
                        lastSeenAt != null -> lastSeenAt.ifBlank { null }
                        offline -> b.lastSeenAt
                        else -> null
                    }
                    b.copy(
                        status = s,
                        statusMessage = msg,
                        lastSeenAt = last,
                    )
                } else {
                    b
                }
            }
        }
        // No matching buddy means no write, so observers see no spurious emission.
        if (changed) _contactGroups.value = next
    }

    /**
     * The payload always includes statusMessage; it is an empty string unless one is given.
     */
    fun emitSetStatus(status: String, statusMessage: String = "") {
        socket?.emit(
            "set_status",
            JSONObject().put("status", status).put("statusMessage", statusMessage),
        )
    }

    fun clearIncomingCall() {
        _incomingCall.value = null
    }

    /**
     * Lets code outside the socket set the pending incoming call, for example from a notification,
     * without a call_incoming event.
     */
    fun seedIncomingCall(info: IncomingCallInfo) {
        _incomingCall.value = info
    }

    fun emitBuzz(toId: Int) {
        socket?.emit("buzz", JSONObject().put("toId", toId))
    }

    fun emitTyping(toId: Int, isTyping: Boolean) {
        socket?.emit("typing", JSONObject().put("toId", toId).put("isTyping", isTyping))
    }

    /**
     * Only the preferences that are passed non-null are sent. For example, pinned = true alone
     * sends {"pinned": true}.
     */
    fun emitSetContactPref(
        contactId: Int,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        archived: Boolean? = null,
        mutedUntil: String? = null,
        clearMutedUntil: Boolean = false,
    ) {
        val prefs = JSONObject()
        pinned?.let { prefs.put("pinned", it) }
        muted?.let { prefs.put("muted", it) }
        archived?.let { prefs.put("archived", it) }
        when {
            // Unmuting or clearing sends an explicit JSON null for mutedUntil. This wins over a
            // given mutedUntil: muted = false with mutedUntil = "x" still sends null.
            clearMutedUntil || muted == false -> prefs.put("mutedUntil", JSONObject.NULL)
            mutedUntil != null -> prefs.put("mutedUntil", mutedUntil)
        }
        socket?.emit(
            "set_contact_pref",
            JSONObject().put("contactId", contactId).put("prefs", prefs),
        )
    }

    /**
     * Blank group names and nicknames are left out of the payload. The default group is "Friends".
     */
    fun emitAddContact(yahooId: String, groupName: String = "Friends", nickname: String = "") {
        val p = JSONObject().put("yahooId", yahooId)
        if (groupName.isNotBlank()) p.put("groupName", groupName)
        if (nickname.isNotBlank()) p.put("nickname", nickname)
        socket?.emit("add_contact", p)
    }

    /**
     * Ids are sent in the given order, and duplicates are kept. callType travels as CallKind.raw.
     */
    fun emitCallAddParticipant(toIds: List<Int>, callType: CallKind) {
        val arr = JSONArray()
        toIds.forEach { arr.put(it) }
        socket?.emit(
            "call_add_participant",
            JSONObject().put("toIds", arr).put("callType", callType.raw),
        )
    }

    fun emitGroupCallJoin(callId: String) {
        socket?.emit("group_call_join", JSONObject().put("callId", callId))
    }

    fun emitGroupCallLeave(callId: String) {
        socket?.emit("group_call_leave", JSONObject().put("callId", callId))
    }

    fun emitDeleteMessage(messageId: Int, scope: String) {
        socket?.emit("delete_message", JSONObject().put("messageId", messageId).put("scope", scope))
    }

    fun emitDeleteAlbumItem(messageId: Int, itemId: String, scope: String) {
        socket?.emit(
            "delete_album_item",
            JSONObject().put("messageId", messageId).put("itemId", itemId).put("scope", scope),
        )
    }

    fun emitMessageReaction(messageId: Int, emoji: String) {
        socket?.emit("message_reaction", JSONObject().put("messageId", messageId).put("emoji", emoji))
    }

    /**
     * Direct-message send. The server's reply arrives later as message_sent or message_error, not
     * as a return value here. isEmoticon is always sent as false.
     */
    fun emitSendMessage(
        toId: Int,
        body: String,
        type: String = "text",
        replyToId: Int? = null,
        clientMessageId: String? = null,
    ) {
        val payload = JSONObject()
            .put("toId", toId)
            .put("body", body)
            .put("isEmoticon", false)
            .put("type", type)
        // replyToId is left out when it is null.
        replyToId?.let { payload.put("replyToId", it) }
        // A blank id is left out, and a longer one is cut to its first 80 characters.
        if (!clientMessageId.isNullOrBlank()) {
            payload.put("clientMessageId", clientMessageId.take(80))
        }
        socket?.emit("send_message", payload)
    }

    /**
     * Sends the stored token with clientRole "app". It is called on each transport connect, from
     * ensureConnected() and by the retry timer.
     */
    fun emitAuthenticate() {
        // There is no token after disconnect(), so nothing is sent.
        val t = token ?: return
        // The label reflects whether the transport is up yet.
        _statusLabel.value = if (_connected.value) "Signing in…" else "Connecting…"
        socket?.emit(
            "authenticate",
            JSONObject().put("token", t).put("clientRole", "app"),
        )
    }

    fun requestContacts() {
        socket?.emit("get_contacts")
    }

    /**
     * Both active ids are always present. A null id goes out as JSON null rather than being left
     * out, so the server can tell "no active chat" from an older payload.
     */
    fun emitPresence(visible: Boolean, activeChatId: Int? = null, activeRoomId: Int? = null) {
        val p = JSONObject().put("visible", visible)
        // JSONObject.put returns the object, which is never null. So the elvis branch runs only
        // when activeChatId itself is null. The next line works the same way.
        activeChatId?.let { p.put("activeChatId", it) } ?: p.put("activeChatId", JSONObject.NULL)
        activeRoomId?.let { p.put("activeRoomId", it) } ?: p.put("activeRoomId", JSONObject.NULL)
        socket?.emit("client_presence", p)
    }

    fun emitGetHistory(contactId: Int) {
        socket?.emit("get_history", JSONObject().put("contactId", contactId))
    }

    fun emitClearThread(contactId: Int) {
        socket?.emit("clear_thread", JSONObject().put("contactId", contactId))
    }

    fun emitCallRequest(toId: Int, callType: CallKind) {
        socket?.emit(
            "call_request",
            JSONObject().put("toId", toId).put("callType", callType.raw),
        )
    }

    fun emitCallAccept(fromId: Int) {
        socket?.emit("call_accept", JSONObject().put("fromId", fromId))
    }

    fun emitCallReject(fromId: Int) {
        socket?.emit("call_reject", JSONObject().put("fromId", fromId))
    }

    fun emitCallEnd(toId: Int) {
        socket?.emit("call_end", JSONObject().put("toId", toId))
    }

    fun emitOffer(toId: Int, offer: JSONObject) {
        socket?.emit("webrtc_offer", JSONObject().put("toId", toId).put("offer", offer))
    }

    fun emitAnswer(toId: Int, answer: JSONObject) {
        socket?.emit("webrtc_answer", JSONObject().put("toId", toId).put("answer", answer))
    }

    fun emitIce(toId: Int, candidate: JSONObject) {
        socket?.emit("webrtc_ice_candidate", JSONObject().put("toId", toId).put("candidate", candidate))
    }

    fun emitCallVideoUpgradeRequest(callId: String, fromUserId: Int, toUserId: Int) {
        socket?.emit(
            "call_video_upgrade_request",
            JSONObject()
                .put("callId", callId)
                .put("fromUserId", fromUserId)
                .put("toUserId", toUserId),
        )
    }

    fun emitCallVideoUpgradeAccept(callId: String) {
        socket?.emit("call_video_upgrade_accept", JSONObject().put("callId", callId))
    }

    fun emitCallVideoUpgradeDecline(callId: String) {
        socket?.emit("call_video_upgrade_decline", JSONObject().put("callId", callId))
    }


    // ── Chat rooms emitters ────────────────────────────────────────
    fun emitGetRooms() { socket?.emit("get_rooms") }
    /**
     * Takes no payload; the server works out which rooms to subscribe from the signed-in user.
     */
    fun emitSubscribeMemberRooms() { socket?.emit("subscribe_member_rooms") }
    fun emitRoomTyping(roomId: Int, isTyping: Boolean) {
        socket?.emit("room_typing", JSONObject().put("roomId", roomId).put("isTyping", isTyping))
    }

    /** Replaces the room list. */
    fun setRoomsList(rooms: List<RoomSummary>) {
        // Because StateFlow compares by equality, assigning an equal list emits nothing.
        _roomsList.value = rooms
    }

    /** Increments unread for a room from incoming message. */
    fun bumpRoomUnread(roomId: Int) {
        // Adds one to the matching room. An unknown roomId leaves every entry equal, so the
        // StateFlow does not emit.
        _roomsList.value = _roomsList.value.map {
            if (it.id == roomId) it.copy(unreadCount = it.unreadCount + 1) else it
        }
    }

    /** Clears room unread badge. */
    fun clearRoomUnread(roomId: Int) {
        // Sets the matching room's unread count to 0. Other rooms are untouched.
        _roomsList.value = _roomsList.value.map {
            if (it.id == roomId) it.copy(unreadCount = 0) else it
        }
    }
    fun emitJoinRoom(roomId: Int) {
        socket?.emit("join_room", JSONObject().put("roomId", roomId))
    }
    fun emitLeaveRoom(roomId: Int) {
        socket?.emit("leave_room", JSONObject().put("roomId", roomId))
    }
    fun emitGetRoomMembers(roomId: Int) {
        socket?.emit("get_room_members", JSONObject().put("roomId", roomId))
    }
    fun emitGetRoomHistory(roomId: Int) {
        socket?.emit("get_room_history", JSONObject().put("roomId", roomId))
    }
    /**
     * Works like emitSendMessage, with the same 80-character cut on clientMessageId, but targets a
     * room and sends no isEmoticon flag.
     */
    fun emitSendRoomMessage(
        roomId: Int,
        body: String,
        type: String = "text",
        replyToId: Int? = null,
        clientMessageId: String? = null,
    ) {
        val payload = JSONObject()
            .put("roomId", roomId)
            .put("body", body)
            .put("type", type)
        replyToId?.let { payload.put("replyToId", it) }
        if (!clientMessageId.isNullOrBlank()) {
            payload.put("clientMessageId", clientMessageId.take(80))
        }
        socket?.emit("send_room_message", payload)
    }
    fun emitDeleteRoomMessage(messageId: Int, scope: String) {
        socket?.emit("delete_room_message", JSONObject().put("messageId", messageId).put("scope", scope))
    }
    fun emitDeleteRoomAlbumItem(messageId: Int, itemId: String, scope: String) {
        socket?.emit(
            "delete_room_album_item",
            JSONObject().put("messageId", messageId).put("itemId", itemId).put("scope", scope),
        )
    }
    fun emitRoomMessageReaction(messageId: Int, emoji: String) {
        socket?.emit("room_message_reaction", JSONObject().put("messageId", messageId).put("emoji", emoji))
    }
    fun emitDeleteRoom(roomId: Int) {
        socket?.emit("delete_room", JSONObject().put("roomId", roomId))
    }
    fun emitKickRoomMember(roomId: Int, userId: Int) {
        socket?.emit("kick_room_member", JSONObject().put("roomId", roomId).put("userId", userId))
    }

    fun emitSetRoomMemberRole(roomId: Int, userId: Int, role: String) {
        socket?.emit(
            "set_room_member_role",
            JSONObject().put("roomId", roomId).put("userId", userId).put("role", role),
        )
    }
    fun emitRequestRoomJoin(roomId: Int) {
        socket?.emit("request_room_join", JSONObject().put("roomId", roomId))
    }
    fun emitHideRoom(roomId: Int, hidden: Boolean) {
        socket?.emit("hide_room", JSONObject().put("roomId", roomId).put("hidden", hidden))
    }
    /**
     * Surrounding whitespace is trimmed from the id before it is sent.
     */
    fun emitAddRoomMember(roomId: Int, yahooId: String) {
        socket?.emit("add_room_member", JSONObject().put("roomId", roomId).put("yahooId", yahooId.trim()))
    }

    /**
     * Tears down only the transport and leaves the token and sign-in flags alone. connect() calls
     * it before building a new socket, and disconnect() calls it as part of sign-out.
     */
    private fun disconnectSocketOnly() {
        socket?.let {
            // All listeners are removed before disconnecting, so this socket's own disconnect
            // event does not reach the handlers from bindEvents().
            it.off()
            it.disconnect()
        }
        socket = null
        // This is set here because the disconnect handler has already been removed and so cannot
        // update it.
        _connected.value = false
    }

    /**
     * Each call waits 8 s and then checks the sign-in. With a token and fewer than 3 retries, it
     * retries and schedules itself again; otherwise it gives up with a message. Trace: the wait
     * after connect() sees count 0 and moves it to 1, and so on until count 3, when the next
     * unanswered wait gives up. That allows at most four attempts, about 32 s.
     */
    private fun scheduleAuthTimeout() {
        // Keeps a single timer alive.
        authTimeoutJob?.cancel()
        authTimeoutJob = scope.launch {
            delay(8_000L)
            // Success during the wait makes the timer do nothing.
            if (_authenticated.value) return@launch
            // The token check stops retries after disconnect().
            if (authRetryCount < 3 && token != null) {
                // The new count is kept so it can be restored after connect() resets it to 0.
                val retries = ++authRetryCount
                _statusLabel.value = "Retrying…"
                // A connected socket only needs authenticate resent; otherwise the whole socket is
                // rebuilt with the stored token and user id, and the count connect() resets is kept.
                if (_connected.value) emitAuthenticate() else token?.let { connect(it, expectedUserId); authRetryCount = retries }
                // This replaces any timer that connect() started in the line above, so only one
                // wait continues.
                scheduleAuthTimeout()
            } else {
                // Once the budget is spent the loop stops. A later ensureConnected() or connect()
                // starts again.
                _statusLabel.value = "Connection slow — pull to refresh"
                _lastError.value = "Could not sign in to chat server. Tap refresh."
            }
        }
    }

    /**
     * Registers every direct-message, contact, call and presence handler, then the room handlers.
     * Most handlers launch on scope before touching state. Most also drop the event when the first
     * argument is not a JSONObject or a required id cannot be read.
     */
    private fun bindEvents(s: Socket) {
        s.on("connect") {
            // This runs on every transport connect, including the library's own reconnects, so
            // each new session signs in again.
            scope.launch {
                _connected.value = true
                _statusLabel.value = "Signing in…"
                _lastError.value = null
                emitAuthenticate()
            }
        }
        // The server binds a sign-in to one transport session, so a drop also clears the sign-in.
        s.on("disconnect") {
            // Resetting is delegated to resetConnection() with this service.
            scope.launch { resetConnection(this@SocketService) }
        }
        // The detail is the first argument's text, or "connect_error" when there is none. The
        // library keeps reconnecting on its own.
        s.on("connect_error") { args ->
            val detail = args.firstOrNull()?.toString() ?: "connect_error"
            scope.launch {
                _statusLabel.value = "Connection failed"
                _lastError.value = detail
            }
        }
        s.on("authenticated") { args ->
            scope.launch { handleAuthResult(args) }
        }
        // A definite rejection, unlike a timeout. The timer is cancelled so that it cannot retry
        // with the token that was just refused.
        s.on("auth_error") { args ->
            scope.launch {
                authTimeoutJob?.cancel()
                _authenticated.value = false
                _authUserId.value = null
                // Uses the server's error text when there is any.
                val detail = stringError(args) ?: "Authentication failed"
                _statusLabel.value = "Sign in again"
                _lastError.value = detail
                onAuthFailed?.invoke()
            }
        }
        // Hands the raw first argument to applyContacts(), which ignores anything that is not an
        // object, array or map.
        s.on("contacts") { args ->
            scope.launch { applyContacts(args.firstOrNull()) }
        }
        // Contact mutations: use the contact list sent with the event, or fetch it again.
        s.on("contact_added") { args ->
            scope.launch {
                // When the event carries a full list, it is applied directly and no fetch is
                // needed. Otherwise a get_contacts request fetches it again. The three handlers
                // below follow the same rule.
                val contacts = (args.firstOrNull() as? JSONObject)?.opt("contacts")
                if (contacts != null) applyContacts(contacts) else requestContacts()
                // Fires whether or not the list came with the event.
                _contactAddedEvent.tryEmit(Unit)
            }
        }
        s.on("contact_error") { args ->
            scope.launch {
                // A blank or missing error falls back to "Could not add contact."
                val msg = stringError(args)?.takeIf { it.isNotBlank() } ?: "Could not add contact."
                _contactError.tryEmit(msg)
            }
        }
        s.on("contact_removed") { args ->
            scope.launch {
                val contacts = (args.firstOrNull() as? JSONObject)?.opt("contacts")
                if (contacts != null) applyContacts(contacts) else requestContacts()
            }
        }
        s.on("contact_blocked") { args ->
            scope.launch {
                val contacts = (args.firstOrNull() as? JSONObject)?.opt("contacts")
                if (contacts != null) applyContacts(contacts) else requestContacts()
            }
        }
        s.on("contact_pref_updated") { args ->
            scope.launch {
                val contacts = (args.firstOrNull() as? JSONObject)?.opt("contacts")
                if (contacts != null) applyContacts(contacts) else requestContacts()
            }
        }
        // ── Device list watch ─────────────────────────────────────────────────
        s.on("device_list_updated") { _ ->
            scope.launch {
                _deviceListUpdated.tryEmit(Unit)
            }
        }
        // ── E2EE key change alert ─────────────────────────────────────────────
        s.on("e2ee_keys_updated") { args ->
            scope.launch {
                val payload = args.firstOrNull() as? JSONObject ?: return@launch
                // Zero, negative or missing user ids are dropped.
                val peerId = payload.optInt("userId", 0).takeIf { it > 0 } ?: return@launch
                _e2eeKeysUpdated.tryEmit(peerId)
            }
        }
        // ── Feature flags pushed by the server ────────────────────────────────
        s.on("feature_flags_updated") { args ->
            scope.launch { FeatureFlagsUpdated(args, this@SocketService)() }
        }
        s.on("presence_update") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                // The id may arrive as a number or a numeric string.
                val uid = o.optIntFlexible("userId") ?: return@launch
                // An explicit JSON null becomes Kotlin null, which keeps the old status in
                // applyPresence(). A missing key also counts as null here.
                val status = if (o.isNull("status")) null else o.optString("status")
                val msg = if (o.isNull("statusMessage")) null else o.optString("statusMessage")
                val lastSeen = if (o.isNull("lastSeenAt")) null else o.optString("lastSeenAt")
                // The presence update is applied to the in-memory contact list.
                applyPresence(uid, status, msg, lastSeen)
            }
        }
        // Server acknowledgement; no local state changes.
        s.on("status_updated") {
            scope.launch { }
        }
        s.on("message_deleted") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val messageId = o.optIntFlexible("messageId") ?: return@launch
                // scope defaults to "me". This local name hides the class's coroutine scope inside
                // the block only.
                val scope = o.optString("scope", "me")
                _messageDeleted.tryEmit(Pair(messageId, scope))
            }
        }
        s.on("message_updated") { args ->
            scope.launch { emitMessageUpdated(this@SocketService, args) }
        }
        s.on("thread_cleared") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val contactId = o.optIntFlexible("contactId") ?: return@launch
                _threadCleared.tryEmit(contactId)
            }
        }
        s.on("buzz_received") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val fromId = o.optIntFlexible("fromId") ?: return@launch
                val fromName = o.optString("fromName", "Someone")
                val createdAt = o.optString("createdAt").takeIf { it.isNotBlank() }
                // Without a server buzzId, one is built from the sender and time. For example,
                // fromId 7 with no createdAt gives "buzz-7-" followed by the current epoch
                // milliseconds.
                val buzzId = o.optString("buzzId").ifBlank { "buzz-$fromId-${createdAt ?: System.currentTimeMillis()}" }
                _buzzReceived.tryEmit(BuzzEvent(fromId = fromId, fromName = fromName, buzzId = buzzId, createdAt = createdAt))
            }
        }
        s.on("user_typing") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val fromId = o.optIntFlexible("fromId") ?: return@launch
                // A missing flag reads as "stopped typing".
                val typing = o.optBoolean("typing", false)
                _userTyping.tryEmit(Pair(fromId, typing))
            }
        }
        // This handler writes the StateFlow directly, without scope.launch.
        s.on("group_call_invite_direct") { args ->
            val o = args.firstOrNull() as? JSONObject ?: return@on
            // A missing, null or blank callId drops the invite.
            val callId = if (o.has("callId") && !o.isNull("callId")) o.optString("callId") else ""
            if (callId.isBlank()) return@on
            val callType = CallKind.from(o.optString("callType"))
            val hostName = o.optString("hostName", "Someone")
            // An unreadable hostId becomes 0 rather than dropping the invite.
            val hostId = o.optIntFlexible("hostId") ?: 0
            val silent = o.optBoolean("silent", false)
            _groupInvite.value = GroupCallInvite(callId, callType, hostName, hostId, silent)
        }
        // Same handling as the direct invite
        s.on("group_call_invite") { args ->
            val o = args.firstOrNull() as? JSONObject ?: return@on
            val callId = if (o.has("callId") && !o.isNull("callId")) o.optString("callId") else ""
            if (callId.isBlank()) return@on
            val callType = CallKind.from(o.optString("callType"))
            val hostName = o.optString("hostName", "Someone")
            val hostId = o.optIntFlexible("hostId") ?: 0
            val silent = o.optBoolean("silent", false)
            _groupInvite.value = GroupCallInvite(callId, callType, hostName, hostId, silent)
        }
        s.on("call_add_participant_error") { args ->
            scope.launch {
                val msg = stringError(args) ?: "Could not add call participant"
                _callAddParticipantError.tryEmit(msg)
            }
        }
        s.on("call_incoming") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                // A call whose caller id cannot be read is dropped.
                val fromId = data.optIntFlexible("fromId") ?: return@launch
                val callType = CallKind.from(data.optString("callType"))
                val fromYahooId = data.optString("fromYahooId", "")
                // A new incoming call replaces the stored one. call_accepted, call_rejected,
                // call_ended, clearIncomingCall() and disconnect() clear it; call_busy does not.
                _incomingCall.value = IncomingCallInfo(
                    fromId = fromId,
                    callType = callType,
                    fromName = data.optString("fromName", "Incoming call"),
                    fromYahooId = fromYahooId,
                )
            }
        }
        s.on("call_ringing") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject
                // A missing payload or toId is reported as 0.
                onCallRinging?.invoke(data?.optIntFlexible("toId") ?: 0)
            }
        }
        s.on("call_accepted") {
            scope.launch { CallAcceptedHandler(this@SocketService).invoke() }
        }
        s.on("call_rejected") {
            scope.launch {
                // The pending incoming call is cleared before the callback runs, so the callback
                // sees no stale call.
                _incomingCall.value = null
                onCallRejected?.invoke()
            }
        }
        s.on("call_ended") { args ->
            scope.launch { CallEndedHandler(this@SocketService, args).invoke() }
        }
        s.on("call_busy") { args ->
            scope.launch { CallBusyHandler(args, this@SocketService).invoke() }
        }
        s.on("call_error") { args ->
            scope.launch {
                val msg = stringError(args) ?: "Call error"
                onCallError?.invoke(msg)
            }
        }
        s.on("webrtc_offer") { args ->
            scope.launch {
                // Each WebRTC event needs both a sender id and the nested object, or it is
                // dropped.
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val fromId = data.optIntFlexible("fromId") ?: return@launch
                val offer = data.optJSONObject("offer") ?: return@launch
                onOffer?.invoke(fromId, offer)
            }
        }
        s.on("webrtc_answer") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val fromId = data.optIntFlexible("fromId") ?: return@launch
                val answer = data.optJSONObject("answer") ?: return@launch
                onAnswer?.invoke(fromId, answer)
            }
        }
        s.on("webrtc_ice_candidate") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val fromId = data.optIntFlexible("fromId") ?: return@launch
                val candidate = data.optJSONObject("candidate") ?: return@launch
                onIce?.invoke(fromId, candidate)
            }
        }
        s.on("call_video_upgrade_pending") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                // Surrounding whitespace is trimmed from callId, and an empty id drops the event.
                val callId = o.optString("callId", "").trim()
                if (callId.isNotEmpty()) _videoUpgradePending.tryEmit(callId)
            }
        }
        s.on("call_video_upgrade_request") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val callId = o.optString("callId", "").trim()
                if (callId.isEmpty()) return@launch
                // Default values fill any missing fields of the request.
                _videoUpgradeRequest.tryEmit(
                    VideoUpgradeRequest(
                        callId = callId,
                        fromUserId = o.optIntFlexible("fromUserId") ?: 0,
                        toUserId = o.optIntFlexible("toUserId") ?: 0,
                        fromName = o.optString("fromName", "Someone"),
                        fromYahooId = o.optString("fromYahooId", ""),
                    ),
                )
            }
        }
        s.on("call_video_upgrade_accept") { args ->
            scope.launch {
                val o = args.firstOrNull() as? JSONObject ?: return@launch
                val callId = o.optString("callId", "").trim()
                if (callId.isNotEmpty()) {
                    // Emitted only for a non-empty callId.
                    _videoUpgradeAccepted.tryEmit(Pair(callId, o.optIntFlexible("fromUserId") ?: 0))
                }
            }
        }
        s.on("call_video_upgrade_decline") {
            scope.launch { _videoUpgradeDeclined.tryEmit(Unit) }
        }
        s.on("call_video_upgrade_error") { args ->
            scope.launch { emitVideoUpgradeError(args) }
        }
        // DM history / messages
        s.on("message_history") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val contactId = data.optIntFlexible("contactId") ?: return@launch
                val arr = data.optJSONArray("messages") ?: return@launch
                // Entries that are not objects, or that ChatMessage.from rejects, are skipped. The
                // rest keep their order, and an empty array still emits an empty list.
                val msgs = (0 until arr.length()).mapNotNull { ChatMessage.from(arr.optJSONObject(it)) }
                _messageHistory.tryEmit(Pair(contactId, msgs))
            }
        }
        s.on("message_received") { args ->
            scope.launch {
                val raw = args.firstOrNull() as? JSONObject ?: return@launch
                val msg = ChatMessage.from(raw) ?: return@launch
                _messageReceived.tryEmit(msg)
            }
        }
        s.on("message_sent") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val msg = ChatMessage.from(data) ?: return@launch
                _messageSent.tryEmit(msg)
            }
        }
        s.on("message_error") { args ->
            scope.launch {
                val msg = stringError(args) ?: "Message error"
                _messageError.tryEmit(msg)
            }
        }
        // Full reaction snapshot for a DM message
        s.on("message_reaction") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val msgId = data.optIntFlexible("messageId") ?: return@launch
                // Missing reactions emit an empty list, clearing the message's reactions, whereas
                // the room handler drops such an event. Per-user entries are merged by emoji.
                val reactions = ApiClient.parseReactions(data.optJSONArray("reactions"))
                _messageReaction.tryEmit(Pair(msgId, reactions))
            }
        }
        // Accepts either a messageIds array or a single messageId.
        s.on("message_delivered") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val ids = when {
                    // When messageIds is present it always wins. Unreadable entries are skipped,
                    // so {"messageIds": ["5", "x", 6], "toId": 3} emits ([5, 6], 3). If every
                    // entry is unreadable, an empty id list is still emitted.
                    data.has("messageIds") -> parseIdList(data.get("messageIds"))
                    data.has("messageId")  -> listOf(data.optIntFlexible("messageId") ?: return@launch)
                    else -> return@launch
                }
                // toId is preferred over roomId, and the event is dropped when neither can be
                // read.
                val toId = data.optIntFlexible("toId")
                    ?: data.optIntFlexible("roomId") ?: return@launch
                _messageDelivered.tryEmit(Pair(ids, toId))
            }
        }
        // Accepts either a messageIds array or a single messageId.
        s.on("message_read") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val ids = when {
                    // Ids are read with the same rules as message_delivered.
                    data.has("messageIds") -> parseIdList(data.get("messageIds"))
                    data.has("messageId")  -> listOf(data.optIntFlexible("messageId") ?: return@launch)
                    else -> return@launch
                }
                // chatId is preferred over roomId.
                val chatId = data.optIntFlexible("chatId")
                    ?: data.optIntFlexible("roomId") ?: return@launch
                _messageRead.tryEmit(Pair(ids, chatId))
            }
        }

        // Room handlers are bound on the same socket in the same pass, so they share its lifetime.
        bindRoomEvents(s)
    }

    /**
     * Parses ids from a JSON array of numbers or numeric strings, or from a single number.
     */
    internal fun parseIdList(raw: Any?): List<Int> = when (raw) {
        is org.json.JSONArray -> (0 until raw.length()).mapNotNull { i ->
            when (val v = raw.opt(i)) {
                is Number -> v.toInt()
                is String -> v.toIntOrNull()
                else -> null
            }
        }
        is Number -> listOf(raw.toInt())
        else -> emptyList()
    }

    /**
     * Registers every room handler. Most of them parse one JSON object and emit a typed event.
     * Blocking changes from peers trigger a fresh contact fetch.
     */
    private fun bindRoomEvents(s: Socket) {
        s.on("rooms_list") { args ->
            scope.launch {
                // The payload must be a bare array, and any other shape is ignored. Entries that
                // RoomSummary.from rejects are dropped.
                val arr = args.firstOrNull() as? JSONArray ?: return@launch
                _roomsList.value = (0 until arr.length()).mapNotNull {
                    RoomSummary.from(arr.optJSONObject(it))
                }
            }
        }
        // These events carry no payload that is used here. Collectors treat them as a signal to
        // reload the rooms.
        s.on("rooms_changed") { scope.launch { _roomsChanged.tryEmit(Unit) } }
        s.on("room_updated") { scope.launch { _roomsChanged.tryEmit(Unit) } }

        s.on("room_joined") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                // A missing or unparsable room drops the whole event.
                val room = RoomSummary.from(data.optJSONObject("room")) ?: return@launch
                // A missing members array becomes an empty list, so the join is still reported.
                val members = data.optJSONArray("members")
                    ?.let { arr -> (0 until arr.length()).mapNotNull { RoomMember.from(arr.optJSONObject(it)) } }
                    ?: emptyList()
                _roomJoined.tryEmit(Pair(room, members))
            }
        }

        s.on("room_left") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                _roomLeft.tryEmit(roomId)
            }
        }

        s.on("room_error") { args ->
            scope.launch { handleRoomError(args) }
        }

        s.on("room_members") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                val arr = data.optJSONArray("members") ?: return@launch
                val members = (0 until arr.length()).mapNotNull { RoomMember.from(arr.optJSONObject(it)) }
                _roomMembers.tryEmit(Pair(roomId, members))
            }
        }

        s.on("room_history") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                val arr = data.optJSONArray("messages") ?: return@launch
                val messages = (0 until arr.length()).mapNotNull { RoomMessage.from(arr.optJSONObject(it)) }
                _roomHistory.tryEmit(Pair(roomId, messages))
            }
        }

        s.on("room_message_received") { args ->
            scope.launch {
                // The whole object is parsed into one message, and a rejected payload is dropped.
                val msg = RoomMessage.from(args.firstOrNull() as? JSONObject ?: return@launch) ?: return@launch
                _roomMessageReceived.tryEmit(msg)
            }
        }

        s.on("room_message_deleted") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                val messageId = data.optIntFlexible("messageId") ?: return@launch
                // scope defaults to "me", as for direct messages.
                val scope = data.optString("scope", "me")
                _roomMessageDeleted.tryEmit(Triple(roomId, messageId, scope))
            }
        }

        s.on("room_message_updated") { args ->
            scope.launch { emitRoomMessageUpdated(args) }
        }

        s.on("room_message_reaction") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val messageId = data.optIntFlexible("messageId") ?: return@launch
                // A missing reactions array drops the event. Per-user entries are merged by emoji.
                val arr = data.optJSONArray("reactions") ?: return@launch
                // The parsed reactions are paired with the message id.
                val reactions = ApiClient.parseReactions(arr)
                _roomMessageReaction.tryEmit(Pair(messageId, reactions))
            }
        }

        // Block state changed on the peer's side: refresh contacts.
        s.on("peer_blocked_you") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                // The peer id is only checked to be readable; the refresh fetches the whole
                // contact list.
                if (data.optIntFlexible("peerId") == null) return@launch
                requestContacts()
            }
        }

        s.on("peer_unblocked_you") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                if (data.optIntFlexible("peerId") == null) return@launch
                requestContacts()
            }
        }

        s.on("room_user_joined") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                _roomUserJoined.tryEmit(roomId)
            }
        }

        s.on("room_user_left") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                // The pair holds the room id and whether the user left by their own action.
                val selfLeft = data.optBoolean("selfLeft", false)
                _roomUserLeft.tryEmit(Pair(roomId, selfLeft))
            }
        }

        // ── E2EE room wrap signalling ─────────────────────────────────────
        s.on("room_e2ee_needs_wraps") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                val userId = data.optIntFlexible("userId") ?: return@launch
                _roomE2eeNeedsWraps.tryEmit(RoomE2eeNeedsWrapsEvent(roomId, userId))
            }
        }

        // These handlers pass an emitter object as the coroutine body, rather than parsing the
        // payload inline.
        s.on("room_e2ee_rekey") { args ->
            scope.launch(block = RoomE2eeRekeyEmitter(args, this@SocketService))
        }

        s.on("room_e2ee_wraps_updated") { args ->
            scope.launch(block = RoomE2eeWrapsUpdatedEmitter(args, this@SocketService))
        }

        s.on("room_kicked") { args ->
            scope.launch(block = RoomKickedEmitter(args, this@SocketService))
        }

        s.on("room_deleted") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                _roomDeleted.tryEmit(roomId)
            }
        }

        s.on("room_join_approved") { args ->
            scope.launch { RoomJoinApprovedEmitter(args, this@SocketService)() }
        }

        s.on("room_join_rejected") { args ->
            scope.launch { RoomJoinRejectedEmitter(args, this@SocketService)() }
        }

        // Both join-request events only prompt a room reload.
        s.on("room_join_requested") { scope.launch { _roomsChanged.tryEmit(Unit) } }
        s.on("room_join_handled") { scope.launch { _roomsChanged.tryEmit(Unit) } }

        s.on("room_join_request") { args ->
            scope.launch { RoomJoinRequestEmitter(args, this@SocketService)() }
        }

        s.on("room_user_typing") { args ->
            scope.launch {
                val data = args.firstOrNull() as? JSONObject ?: return@launch
                val roomId = data.optIntFlexible("roomId") ?: return@launch
                val fromId = data.optIntFlexible("fromId") ?: return@launch
                // The event is emitted only when both roomId and fromId can be read.
                _roomTyping.tryEmit(
                    RoomTypingEvent(
                        roomId = roomId,
                        fromId = fromId,
                        fromName = data.optString("fromName", ""),
                        isTyping = data.optBoolean("typing", false),
                    ),
                )
            }
        }
    }

    /**
     * Replaces the whole contact map with the server's list. Unlike setContactGroups(), empty
     * groups are kept as parsed.
     */
    internal fun applyContacts(raw: Any?) {
        // A Map is turned into a JSONObject first. Null or any other type returns early and leaves
        // the current contacts untouched.
        val groups = when (raw) {
            is JSONObject, is JSONArray -> ApiClient.parseContactGroups(raw)
            is Map<*, *> -> ApiClient.parseContactGroups(JSONObject(raw))
            else -> return
        }
        _contactGroups.value = groups
    }

    /**
     * Pulls error text from the first socket argument. Empty arguments give null.
     */
    internal fun stringError(args: Array<out Any?>): String? {
        val first = args.firstOrNull() ?: return null
        // For a JSONObject, a missing, null or blank "error" gives null, so callers fall back to
        // their default. A string is returned as is, and anything else as its toString().
        return when (first) {
            is JSONObject -> first.takeIf { !it.isNull("error") }?.optString("error")?.ifBlank { null }
            is String -> first
            else -> first.toString()
        }
    }

    /**
     * Reads a flexible integer from a key. A missing key or JSON null gives null. A number is
     * truncated, so 12.9 becomes 12. A string must be a whole integer: "42" gives 42, while "4.2"
     * or "abc" give null. Any other type gives null.
     */
    internal fun JSONObject.optIntFlexible(key: String): Int? = when {
        // Checking for null first keeps get() from returning JSONObject.NULL, which would
        // otherwise fall to the null branch anyway.
        !has(key) || isNull(key) -> null
        else -> when (val v = get(key)) {
            is Number -> v.toInt()
            is String -> v.toIntOrNull()
            else -> null
        }
    }

}
