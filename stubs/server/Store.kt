// Stand-in for the app's server (the real one can't be had): the in-memory state of the stand-in
// server and the JSON shapes the app reads (shared/inventory/server-protocol.md §3). Every reply
// is built from this state. Callers hold the Store's lock (see StubServer).
package stubs.server

import io.socket.socketio.server.SocketIoSocket
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
private val random = SecureRandom()

internal fun iso(t: Instant?): Any = t?.let { ISO.format(it) } ?: JSONObject.NULL

/** A JSON object from pairs; a Kotlin null becomes JSON null. */
internal fun obj(vararg pairs: Pair<String, Any?>): JSONObject {
    val o = JSONObject()
    for ((k, v) in pairs) o.put(k, v ?: JSONObject.NULL)
    return o
}

internal fun arr(items: Iterable<Any?>): JSONArray {
    val a = JSONArray()
    items.forEach { a.put(it ?: JSONObject.NULL) }
    return a
}

internal fun newToken(bytes: Int = 24): String {
    val b = ByteArray(bytes)
    random.nextBytes(b)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
}

internal fun randomDigits(n: Int): String = (1..n).joinToString("") { random.nextInt(10).toString() }

internal fun hashPassword(password: String, salt: String): String {
    val spec = PBEKeySpec(password.toCharArray(), Base64.getDecoder().decode(salt), 10_000, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return Base64.getEncoder().encodeToString(hash)
}

internal fun newSalt(): String {
    val b = ByteArray(16)
    random.nextBytes(b)
    return Base64.getEncoder().encodeToString(b)
}

internal class ApiError(val code: Int, message: String) : Exception(message)

internal class User(val id: Int, var yahooId: String, var displayName: String, var salt: String, var passwordHash: String) {
    var status = "available"
    var statusMessage = ""
    var avatarUrl: String? = null
    var email: String? = null
    var emailVerified = false
    var phone: String? = null
    var pendingEmail: String? = null
    var pendingOtp: String? = null
    var lastSeenAt: Instant? = null
    val settings = obj(
        "notifyCalls" to true, "notifyMessages" to true, "showLastSeen" to true, "showOnlineStatus" to true,
        "showReadReceipts" to true, "photoVisibility" to "everyone", "notificationSound" to "default",
    )
    val fcmTokens = LinkedHashMap<String, String>()
    val stickers = LinkedHashMap<Int, Pair<String, String>>()

    fun setting(key: String) = settings.optBoolean(key, true)
}

internal class ContactPrefs(var groupName: String, var nickname: String?) {
    var pinned = false
    var muted = false
    var archived = false
    var mutedUntil: String? = null
}

/** A session is one signed-in device: its refresh token and the linked-device record. */
internal class Session(val id: Int, val userId: Int, var refreshToken: String, val deviceType: String, val platform: String, var displayName: String, val clientName: String?) {
    val linkedAt: Instant = Instant.now()
    var lastSeenAt: Instant = linkedAt
}

internal class AccessToken(val userId: Int, val sessionId: Int, val expiresAt: Instant)

internal class LinkSession(val sid: String, val code: String, val displayName: String?, val platform: String, val clientName: String?) {
    val expiresAt: Instant = Instant.now().plusSeconds(300)
    var approvedBy: String? = null
    var auth: JSONObject? = null
    var collected = false
}

/** A message of a direct chat (roomId == 0) or of a room (toId == 0); one id sequence for both. */
internal class Msg(val id: Int, val fromId: Int, val toId: Int, val roomId: Int, var body: String, var type: String, val replyToId: Int?, val clientMessageId: String?) {
    val createdAt: Instant = Instant.now()
    var deleted = false
    var delivered = false
    var read = false
    val hiddenFor = HashSet<Int>()
    val hiddenItems = HashMap<Int, MutableSet<String>>()
    val reactions = LinkedHashMap<Int, String>()
}

internal class Member(var role: String) {
    var lastReadId = 0
    var hidden = false
    var callInvitesEnabled = true
    var callInvitesSilent = false
}

internal class Room(val id: Int, var name: String, var description: String, var category: String, val createdBy: Int, var isPrivate: Boolean) {
    val createdAt: Instant = Instant.now()
    var iconUrl: String? = null
    val members = LinkedHashMap<Int, Member>()
    /** requestId to (userId, status): pending, approved or rejected. */
    val requests = LinkedHashMap<Int, Pair<Int, String>>()
    var keyVersion = 0
    /** keyVersion to (userId to wrappedKey), stored as sent. */
    val wraps = HashMap<Int, MutableMap<Int, String>>()

    fun currentWraps(): Map<Int, String> = wraps[keyVersion].orEmpty()
}

internal class Story(val id: Int, val userId: Int, val kind: String, val body: String, val mediaUrl: String?, val mediaMime: String?, val bgColor: String) {
    val createdAt: Instant = Instant.now()
    val expiresAt: Instant = createdAt.plusSeconds(24 * 3600)
    var privacy = "contacts"
    var audienceIds = listOf<Int>()
    var durationMs: Long? = null
    var music = JSONObject()
    var resharedFromId: Int? = null
    val views = LinkedHashMap<Int, Instant>()
    val reactions = LinkedHashMap<Int, String>()
}

internal class Sound(val id: Int, val url: String, val mime: String?, val title: String, val artist: String?, val createdBy: Int) {
    val createdAt: Instant = Instant.now()
}

internal class Call(val callerId: Int, val calleeId: Int, var callType: String) {
    var answeredAt: Instant? = null
    var upgradeRequestedBy: Int? = null
    var callerSid: String? = null
    var calleeSid: String? = null
    var groupCallId: String? = null
    val callId get() = "${minOf(callerId, calleeId)}-${maxOf(callerId, calleeId)}"
    fun peerOf(uid: Int) = if (uid == callerId) calleeId else callerId
}

internal class GroupCall(val callId: String, val hostId: Int, val callType: String) {
    val participants = LinkedHashSet<Int>()
    val invited = HashSet<Int>()
}

internal class Upload(val bytes: ByteArray, val mime: String, val originalName: String)

/** One socket.io connection and what its client told the server. */
internal class Conn(val socket: SocketIoSocket) {
    var userId = 0
    var sessionId = 0
    var visible = true
    var activeChatId = 0
    var activeRoomId = 0
    var viewingRoomId = 0
    var subscribed = false
    val queued = ArrayList<Pair<String, Array<Any?>>>()

    fun send(event: String, payload: Any? = null) {
        try {
            if (payload == null) socket.send(event) else socket.send(event, payload)
        } catch (e: Exception) {
            System.err.println("stub server: could not emit $event: $e")
        }
    }
}

internal class Store(@Volatile var e2eeOutbound: Boolean, val iceServers: List<String>) {
    private var nextUserId = 1
    private var nextMsgId = 1
    private var nextId = 1

    val users = LinkedHashMap<Int, User>()
    val sessions = LinkedHashMap<Int, Session>()
    val accessTokens = HashMap<String, AccessToken>()
    val linkSessions = HashMap<String, LinkSession>()
    /** owner to (contact to prefs). */
    val contacts = HashMap<Int, LinkedHashMap<Int, ContactPrefs>>()
    /** (blocker, blocked). */
    val blocks = HashSet<Pair<Int, Int>>()
    val messages = LinkedHashMap<Int, Msg>()
    /** (owner, peer) to the last message id the owner cleared. */
    val clearedUpTo = HashMap<Pair<Int, Int>, Int>()
    val rooms = LinkedHashMap<Int, Room>()
    val stories = LinkedHashMap<Int, Story>()
    val sounds = LinkedHashMap<Int, Sound>()
    /** userId to (deviceId to publicKey). */
    val e2eeKeys = HashMap<Int, LinkedHashMap<String, String>>()
    val uploads = HashMap<String, Upload>()
    val feedback = ArrayList<JSONObject>()
    val reports = ArrayList<JSONObject>()
    /** Both parties of a 1:1 call map to it. */
    val calls = HashMap<Int, Call>()
    val groupCalls = HashMap<String, GroupCall>()
    val conns = LinkedHashMap<String, Conn>()

    fun userId() = nextUserId++
    fun msgId() = nextMsgId++
    fun id() = nextId++

    fun user(id: Int): User = users[id] ?: throw ApiError(404, "User not found")
    fun userByYahooId(yahooId: String) = users.values.firstOrNull { it.yahooId.equals(yahooId.trim(), ignoreCase = true) }
    fun room(id: Int): Room = rooms[id] ?: throw ApiError(404, "Room not found")

    // ── sessions and tokens ─────────────────────────────────────────

    fun issueTokens(s: Session): JSONObject {
        accessTokens.values.removeIf { it.expiresAt.isBefore(Instant.now()) }
        val access = newToken()
        accessTokens[access] = AccessToken(s.userId, s.id, Instant.now().plusSeconds(3600))
        s.refreshToken = newToken(32)
        s.lastSeenAt = Instant.now()
        return obj("user" to userJson(user(s.userId)), "accessToken" to access, "refreshToken" to s.refreshToken)
    }

    fun newSession(userId: Int, deviceType: String, platform: String, displayName: String, clientName: String?): Session {
        val s = Session(id(), userId, "", deviceType, platform, displayName, clientName)
        sessions[s.id] = s
        return s
    }

    fun endSession(sessionId: Int) {
        val s = sessions.remove(sessionId) ?: return
        accessTokens.values.removeIf { it.sessionId == sessionId }
        val signedOut = conns.values.filter { it.sessionId == sessionId && it.userId > 0 }
        signedOut.forEach {
            it.send("auth_error", obj("error" to "Signed out"))
            it.userId = 0
        }
        toUser(s.userId, "device_list_updated")
        val u = users[s.userId] ?: return
        if (signedOut.isNotEmpty() && !online(u.id)) {
            u.lastSeenAt = Instant.now()
            broadcastPresence(u)
        }
    }

    fun tokenUser(token: String?): AccessToken? {
        val t = accessTokens[token ?: return null] ?: return null
        if (t.expiresAt.isBefore(Instant.now()) || users[t.userId] == null) return null
        return t
    }

    // ── sockets ─────────────────────────────────────────────────────

    fun connsOf(userId: Int) = conns.values.filter { it.userId == userId && userId > 0 }
    fun online(userId: Int) = connsOf(userId).isNotEmpty()

    fun toUser(userId: Int, event: String, payload: Any? = null) = connsOf(userId).forEach { it.send(event, payload) }

    /** Members' sockets that follow the room (subscribed to member rooms or viewing it). */
    fun toRoom(room: Room, event: String, payload: Any?, except: Int = 0) {
        for (c in conns.values) {
            if (c.userId > 0 && c.userId != except && room.members.containsKey(c.userId) && (c.subscribed || c.viewingRoomId == room.id)) {
                c.send(event, payload)
            }
        }
    }

    // ── contacts, blocking, presence ────────────────────────────────

    fun contactsOf(owner: Int) = contacts.getOrPut(owner) { LinkedHashMap() }
    fun isContact(owner: Int, peer: Int) = contacts[owner]?.containsKey(peer) == true
    fun blocked(a: Int, b: Int) = Pair(a, b) in blocks

    /** Status as another user sees it. */
    fun statusFor(u: User, viewer: Int): String = when {
        viewer == u.id -> u.status
        !online(u.id) || u.status == "invisible" || !u.setting("showOnlineStatus") -> "offline"
        else -> u.status
    }

    fun lastSeenFor(u: User, viewer: Int): Any = when {
        viewer != u.id && !u.setting("showLastSeen") -> JSONObject.NULL
        viewer != u.id && statusFor(u, viewer) != "offline" -> JSONObject.NULL
        else -> iso(u.lastSeenAt)
    }

    fun avatarFor(u: User, viewer: Int): String? = when {
        viewer == u.id -> u.avatarUrl
        u.settings.optString("photoVisibility") == "nobody" -> null
        u.settings.optString("photoVisibility") == "contacts" && !isContact(u.id, viewer) -> null
        else -> u.avatarUrl
    }

    fun userJson(u: User) = obj(
        "id" to u.id, "yahooId" to u.yahooId, "displayName" to u.displayName, "status" to u.status,
        "statusMessage" to u.statusMessage, "avatar" to u.avatarUrl, "avatarUrl" to u.avatarUrl,
        "email" to u.email, "emailVerified" to u.emailVerified, "phone" to u.phone,
    )

    /** Another user as the viewer may see them (directory, members, stories). */
    fun publicUser(u: User, viewer: Int) = obj(
        "id" to u.id, "yahooId" to u.yahooId, "displayName" to u.displayName, "status" to statusFor(u, viewer),
        "statusMessage" to u.statusMessage, "avatar" to avatarFor(u, viewer), "avatarUrl" to avatarFor(u, viewer),
    )

    fun buddyJson(owner: Int, peerId: Int, p: ContactPrefs): JSONObject {
        val u = user(peerId)
        val last = dmsBetween(owner, peerId).lastOrNull()
        return publicUser(u, owner)
            .put("displayName", p.nickname ?: u.displayName)
            .put("pinned", p.pinned).put("muted", p.muted).put("archived", p.archived)
            .put("mutedUntil", p.mutedUntil ?: JSONObject.NULL)
            .put("blocked", blocked(owner, peerId)).put("blockedByPeer", blocked(peerId, owner))
            .put("lastSeenAt", lastSeenFor(u, owner))
            .put("lastMessageAt", iso(last?.createdAt))
            .put("lastMessagePreview", last?.let { preview(it) } ?: JSONObject.NULL)
            .put("unreadCount", dmsBetween(owner, peerId).count { it.toId == owner && !it.read && !it.deleted })
            .put("groupName", p.groupName)
    }

    /** Contact groups keyed by group name (§3.2). */
    fun groupsJson(owner: Int): JSONObject {
        val groups = JSONObject()
        for ((peerId, p) in contactsOf(owner)) {
            if (users[peerId] == null) continue
            val list = groups.optJSONArray(p.groupName) ?: JSONArray().also { groups.put(p.groupName, it) }
            list.put(buddyJson(owner, peerId, p))
        }
        return groups
    }

    /** Users who have [userId] as a contact. */
    fun watchersOf(userId: Int) = contacts.filterValues { it.containsKey(userId) }.keys

    fun broadcastPresence(u: User) {
        for (w in watchersOf(u.id)) {
            toUser(w, "presence_update", obj(
                "userId" to u.id, "status" to statusFor(u, w), "statusMessage" to u.statusMessage,
                "lastSeenAt" to lastSeenFor(u, w),
            ))
        }
    }

    // ── messages ────────────────────────────────────────────────────

    fun dmsBetween(a: Int, b: Int): List<Msg> {
        val cleared = clearedUpTo[Pair(a, b)] ?: 0
        return messages.values.filter {
            it.roomId == 0 && it.id > cleared && a !in it.hiddenFor &&
                ((it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a))
        }
    }

    fun preview(m: Msg): String? = when {
        m.deleted -> null
        m.type == "text" && !m.body.startsWith("YOYOE1:") -> m.body.take(120)
        m.type == "text" -> null
        else -> "[${m.type}]"
    }

    fun reactionsJson(m: Msg) = arr(m.reactions.map { (uid, emoji) ->
        obj("userId" to uid, "displayName" to users[uid]?.displayName, "emoji" to emoji, "count" to 1, "userIds" to arr(listOf(uid)))
    })

    /** The body as [viewer] sees it: album items the viewer removed for themselves are left out. */
    fun bodyFor(m: Msg, viewer: Int): String {
        if (m.deleted) return ""
        val hidden = m.hiddenItems[viewer] ?: return m.body
        return albumWithout(m.body, hidden) ?: m.body
    }

    fun albumWithout(body: String, itemIds: Set<String>): String? = try {
        val o = JSONObject(body)
        val items = o.getJSONArray("items")
        val kept = JSONArray()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("id") !in itemIds) kept.put(item)
        }
        o.put("items", kept).toString()
    } catch (e: Exception) {
        null
    }

    fun msgJson(m: Msg, viewer: Int): JSONObject {
        val reply = m.replyToId?.let { messages[it] }
        val quote = reply?.let { obj("id" to it.id, "fromName" to users[it.fromId]?.displayName, "preview" to preview(it)) }
        val read = m.read && (viewer == m.toId || users[m.toId]?.setting("showReadReceipts") != false)
        val status = if (read) "read" else if (m.delivered) "delivered" else "sent"
        val from = users[m.fromId]
        val o = obj(
            "id" to m.id, "fromId" to m.fromId, "body" to bodyFor(m, viewer), "type" to m.type,
            "fromName" to from?.displayName, "fromYahooId" to from?.yahooId, "createdAt" to iso(m.createdAt),
            "deleted" to m.deleted, "replyToId" to m.replyToId, "replyTo" to quote, "replyQuote" to quote,
            "reactions" to reactionsJson(m), "clientMessageId" to m.clientMessageId,
        )
        if (m.roomId != 0) o.put("roomId", m.roomId)
        else o.put("toId", m.toId).put("isEmoticon", false).put("deliveryStatus", status).put("status", status)
        return o
    }

    // ── rooms ───────────────────────────────────────────────────────

    fun roomJson(r: Room, viewer: Int): JSONObject {
        val me = r.members[viewer]
        val role = me?.role
        val pending = r.requests.values.any { it.first == viewer && it.second == "pending" }
        val unread = if (me == null) 0 else messages.values.count {
            it.roomId == r.id && it.id > me.lastReadId && it.fromId != viewer && !it.deleted && viewer !in it.hiddenFor
        }
        return obj(
            "id" to r.id, "name" to r.name, "description" to r.description, "category" to r.category,
            "createdBy" to r.createdBy, "createdAt" to iso(r.createdAt), "isPrivate" to r.isPrivate,
            "maxUsers" to MAX_ROOM_USERS, "memberCount" to r.members.size, "iconUrl" to r.iconUrl,
            "isHidden" to (me?.hidden ?: false), "isMember" to (me != null), "isOwner" to (role == "owner"),
            "myRole" to role, "isAdmin" to (role == "owner" || role == "admin"),
            "myJoinStatus" to (if (me != null) "member" else if (pending) "pending" else null), "unreadCount" to unread,
        )
    }

    fun membersJson(r: Room, viewer: Int) = arr(r.members.map { (uid, m) ->
        publicUser(user(uid), viewer).put("role", m.role).put("isOwner", m.role == "owner")
    })

    fun isAdmin(r: Room, uid: Int) = r.members[uid]?.role.let { it == "owner" || it == "admin" }

    fun markRoomRead(r: Room, uid: Int) {
        val m = r.members[uid] ?: return
        m.lastReadId = messages.values.filter { it.roomId == r.id }.maxOfOrNull { it.id } ?: m.lastReadId
    }

    fun addRoomMember(r: Room, uid: Int) {
        if (r.members.containsKey(uid)) return
        if (r.members.size >= MAX_ROOM_USERS) throw ApiError(409, "Room is full")
        r.members[uid] = Member("member")
        markRoomRead(r, uid)
        r.requests.entries.removeIf { it.value.first == uid && it.value.second == "pending" }
        toRoom(r, "room_user_joined", obj("roomId" to r.id, "userId" to uid))
        if (r.currentWraps().isNotEmpty()) toRoom(r, "room_e2ee_needs_wraps", obj("roomId" to r.id, "userId" to uid), except = uid)
    }

    /** A member left or was removed: tell the room, and rotate the room key if one is in use. */
    fun removeRoomMember(r: Room, uid: Int, kicked: Boolean) {
        r.members.remove(uid) ?: return
        conns.values.filter { it.userId == uid && it.viewingRoomId == r.id }.forEach { it.viewingRoomId = 0 }
        if (r.members.isNotEmpty() && r.members.values.none { it.role == "owner" }) {
            (r.members.values.firstOrNull { it.role == "admin" } ?: r.members.values.first()).role = "owner"
        }
        toRoom(r, "room_user_left", obj("roomId" to r.id, "userId" to uid, "selfLeft" to !kicked, "kicked" to kicked))
        if (r.currentWraps().isNotEmpty()) {
            r.keyVersion++
            toRoom(r, "room_e2ee_rekey", obj("roomId" to r.id, "keyVersion" to r.keyVersion))
        }
        if (r.members.isEmpty()) rooms.remove(r.id)
    }

    // ── stories ─────────────────────────────────────────────────────

    fun canSeeStory(s: Story, viewer: Int): Boolean {
        if (s.userId == viewer) return true
        if (s.expiresAt.isBefore(Instant.now()) || blocked(s.userId, viewer) || blocked(viewer, s.userId)) return false
        return when (s.privacy) {
            "everyone" -> true
            "show_to" -> viewer in s.audienceIds
            "hide_from" -> isContact(s.userId, viewer) && viewer !in s.audienceIds
            else -> isContact(s.userId, viewer)
        }
    }

    fun storyUser(u: User, viewer: Int) = publicUser(u, viewer)

    fun storyJson(s: Story, viewer: Int): JSONObject {
        val o = obj(
            "id" to s.id, "kind" to s.kind, "body" to s.body, "mediaUrl" to s.mediaUrl, "mediaMime" to s.mediaMime,
            "bgColor" to s.bgColor, "createdAt" to iso(s.createdAt), "expiresAt" to iso(s.expiresAt),
            "viewed" to (viewer == s.userId || s.views.containsKey(viewer)), "viewerCount" to s.views.size,
            "privacy" to s.privacy, "audienceIds" to arr(if (viewer == s.userId) s.audienceIds else emptyList()),
            "durationMs" to s.durationMs, "muteOriginalAudio" to s.music.optBoolean("muteOriginalAudio", false),
            "soundId" to null, "musicUrl" to null, "musicMime" to null, "musicTitle" to null, "musicArtist" to null,
            "resharedFromId" to s.resharedFromId,
            "resharedFrom" to s.resharedFromId?.let { stories[it] }?.let { users[it.userId] }?.let { storyUser(it, viewer) },
            "myReaction" to s.reactions[viewer], "reactionCount" to s.reactions.size,
            "user" to storyUser(user(s.userId), viewer),
        )
        for (k in s.music.keys()) if (k != "muteOriginalAudio") o.put(k, s.music.get(k))
        return o
    }

    fun soundJson(s: Sound, viewer: Int): JSONObject {
        val uses = stories.values.filter { it.music.optInt("soundId", 0) == s.id }
        return obj(
            "id" to s.id, "url" to s.url, "mime" to s.mime, "title" to s.title, "artist" to s.artist,
            "usageCount" to uses.size, "sampleStoryId" to uses.lastOrNull { canSeeStory(it, viewer) }?.id,
            "createdAt" to iso(s.createdAt), "createdBy" to users[s.createdBy]?.let { storyUser(it, viewer) },
        )
    }

    companion object {
        const val MAX_ROOM_USERS = 1000
        const val MAX_UPLOAD_BYTES = 50L * 1024 * 1024
    }
}
