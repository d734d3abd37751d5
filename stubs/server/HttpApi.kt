// Stand-in for the app's server (the real one can't be had): the HTTP JSON API under /api/ and the
// uploaded files under /uploads/ (server-protocol.md §2). Paths marked [P] in the spec are the
// proposed ones, shared with the app's ApiClient. Errors are {"error": "..."} with a 4xx status.
package stubs.server

import java.time.Instant
import java.util.Base64
import javax.servlet.http.HttpServlet
import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private val YAHOO_ID = Regex("^[a-zA-Z0-9._-]{3,64}$")

internal class HttpApi(private val store: Store) : HttpServlet() {

    private class Part(val name: String, val mime: String, val bytes: ByteArray)

    /** One request: the method, the path after /api/, the query, the body and the caller's token. */
    private inner class Req(val method: String, val path: String, val query: Map<String, String>, val raw: ByteArray, val contentType: String, val bearer: String?) {
        val args = ArrayList<String>()
        val body: JSONObject by lazy {
            if (raw.isEmpty() || contentType.startsWith("multipart/")) JSONObject() else JSONObject(String(raw, Charsets.UTF_8))
        }
        val token by lazy { store.tokenUser(bearer) }
        val me: User by lazy { token?.let { store.users[it.userId] } ?: throw ApiError(401, "Sign in again") }

        fun on(m: String, pattern: String): Boolean {
            if (m != method) return false
            val ps = pattern.split('/')
            val segs = path.split('/')
            if (ps.size != segs.size) return false
            val found = ArrayList<String>()
            for (i in ps.indices) if (ps[i] == "*") found += segs[i] else if (ps[i] != segs[i]) return false
            args.clear()
            args.addAll(found)
            return true
        }

        fun int(i: Int) = args[i].toIntOrNull() ?: throw ApiError(404, "Not found")
        fun str(key: String) = if (body.isNull(key)) "" else body.optString(key).trim()
        fun ids(key: String) = body.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optInt(it) }.filter { it > 0 } }.orEmpty()
    }

    // This overrides HttpServlet.service as a whole, so every method reaches the routing here,
    // PATCH included. The base class would hand the request to doGet, doPost and the like, and it
    // would reject with an error any method it has no handler for.
    override fun service(req: HttpServletRequest, resp: HttpServletResponse) {
        val uri = req.requestURI
        if (req.method == "GET" && uri.startsWith("/uploads/")) return serveUpload(uri.removePrefix("/uploads/"), resp)
        var status = 200
        val result = try {
            if (!uri.startsWith("/api/")) throw ApiError(404, "not implemented")
            val query = req.queryString.orEmpty().split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
            }
            val raw = req.inputStream.readBytes()
            val bearer = req.getHeader("Authorization")?.removePrefix("Bearer")?.trim()?.ifBlank { null }
            val r = Req(req.method, uri.removePrefix("/api/").trimEnd('/'), query, raw, req.contentType.orEmpty(), bearer)
            synchronized(store) { route(r) }
        } catch (e: ApiError) {
            status = e.code
            obj("error" to e.message)
        } catch (e: JSONException) {
            status = 400
            obj("error" to "Invalid JSON: ${e.message}")
        } catch (e: Exception) {
            System.err.println("stub server: ${req.method} $uri failed: $e")
            status = 500
            obj("error" to "Server error")
        }
        resp.status = status
        resp.contentType = "application/json; charset=utf-8"
        resp.outputStream.write(result.toString().toByteArray(Charsets.UTF_8))
    }

    private fun serveUpload(name: String, resp: HttpServletResponse) {
        val upload = synchronized(store) { store.uploads[name] }
        if (upload == null) {
            resp.status = 404
            return
        }
        resp.contentType = upload.mime
        resp.setContentLength(upload.bytes.size)
        resp.outputStream.write(upload.bytes)
    }

    private fun route(r: Req): JSONObject = when {
        // ── account ──
        r.on("POST", "auth/register") -> {
            val yahooId = r.str("yahooId")
            val password = r.body.optString("password")
            if (!YAHOO_ID.matches(yahooId)) throw ApiError(400, "Yahoo ID must be 3-64 letters, digits, dots, dashes or underscores")
            if (password.length < 6) throw ApiError(400, "Password must be at least 6 characters")
            if (store.userByYahooId(yahooId) != null) throw ApiError(409, "That Yahoo ID is taken")
            val salt = newSalt()
            val u = User(store.userId(), yahooId, r.str("displayName").ifBlank { yahooId }.take(64), salt, hashPassword(password, salt))
            store.users[u.id] = u
            store.issueTokens(store.newSession(u.id, "phone", "android", "Android", null))
        }
        r.on("POST", "auth/login") -> {
            val u = store.userByYahooId(r.str("yahooId"))
                ?.takeIf { hashPassword(r.body.optString("password"), it.salt) == it.passwordHash }
                ?: throw ApiError(401, "Wrong Yahoo ID or password")
            store.issueTokens(store.newSession(u.id, "phone", "android", "Android", null))
        }
        r.on("POST", "auth/refresh") -> {
            val token = r.str("refreshToken")
            val s = store.sessions.values.firstOrNull { token.isNotEmpty() && it.refreshToken == token } ?: throw ApiError(401, "Sign in again")
            store.issueTokens(s)
        }
        r.on("POST", "auth/logout") -> {
            val token = r.str("refreshToken")
            val s = store.sessions.values.firstOrNull { token.isNotEmpty() && it.refreshToken == token } ?: r.token?.let { store.sessions[it.sessionId] }
            s?.let { store.endSession(it.id) }
            obj("ok" to true)
        }
        r.on("POST", "auth/password") -> {
            val u = r.me
            if (hashPassword(r.body.optString("currentPassword"), u.salt) != u.passwordHash) throw ApiError(400, "Current password is wrong")
            val next = r.body.optString("newPassword")
            if (next.length < 6) throw ApiError(400, "Password must be at least 6 characters")
            u.salt = newSalt()
            u.passwordHash = hashPassword(next, u.salt)
            obj("ok" to true)
        }
        r.on("GET", "me") -> obj("user" to store.userJson(r.me))
        r.on("GET", "profile") -> obj("user" to store.userJson(r.me), "settings" to r.me.settings)
        r.on("PATCH", "profile") -> {
            val u = r.me
            if (r.body.has("displayName")) u.displayName = r.str("displayName").ifBlank { throw ApiError(400, "Name can't be empty") }.take(64)
            if (r.body.has("phone")) u.phone = r.str("phone").ifBlank { null }
            if (r.body.has("statusMessage")) u.statusMessage = r.str("statusMessage")
            store.broadcastPresence(u)
            obj("user" to store.userJson(u))
        }
        r.on("DELETE", "profile") -> deleteAccount(r.me)
        r.on("POST", "profile/avatar") -> {
            val u = r.me
            u.avatarUrl = storeUpload(r).getString("url")
            obj("avatarUrl" to u.avatarUrl, "user" to store.userJson(u))
        }
        r.on("POST", "profile/email/otp") -> {
            val email = r.str("email")
            if (!email.contains('@')) throw ApiError(400, "Enter a valid email address")
            r.me.pendingEmail = email
            r.me.pendingOtp = randomDigits(6)
            // No mail here: the code goes to the server's log instead.
            println("stand-in server: email code for $email is ${r.me.pendingOtp}")
            obj("ok" to true, "email" to email)
        }
        r.on("POST", "profile/email/verify") -> {
            val u = r.me
            if (u.pendingOtp == null || r.str("code") != u.pendingOtp) throw ApiError(400, "That code is not right")
            u.email = u.pendingEmail
            u.emailVerified = true
            u.pendingOtp = null
            u.pendingEmail = null
            obj("user" to store.userJson(u))
        }
        r.on("GET", "settings") -> obj("settings" to r.me.settings)
        r.on("PATCH", "settings") -> {
            val u = r.me
            for (key in listOf("notifyCalls", "notifyMessages", "showLastSeen", "showOnlineStatus", "showReadReceipts")) {
                if (r.body.has(key)) u.settings.put(key, r.body.optBoolean(key, true))
            }
            if (r.body.has("photoVisibility")) {
                val v = r.str("photoVisibility")
                if (v !in listOf("everyone", "contacts", "nobody")) throw ApiError(400, "Unknown photo visibility")
                u.settings.put("photoVisibility", v)
            }
            if (r.body.has("notificationSound")) u.settings.put("notificationSound", r.str("notificationSound").ifBlank { "default" })
            store.broadcastPresence(u)
            obj("settings" to u.settings)
        }
        r.on("POST", "feedback") -> {
            if (r.str("body").isEmpty()) throw ApiError(400, "Write a message first")
            val id = store.id()
            store.feedback += JSONObject(r.body.toString()).put("id", id).put("userId", r.me.id).put("createdAt", iso(Instant.now()))
            obj("ok" to true, "id" to id)
        }
        r.on("POST", "reports") -> {
            val target = store.user(r.body.optInt("userId"))
            val id = store.id()
            store.reports += obj("id" to id, "userId" to target.id, "reason" to r.str("reason"), "details" to r.str("details"), "reporterId" to r.me.id)
            obj("ok" to true, "id" to id)
        }
        r.on("GET", "users/search") -> {
            val me = r.me
            val q = r.query["q"].orEmpty().trim()
            val found = if (q.isEmpty()) emptyList() else store.users.values.filter {
                it.id != me.id && !store.blocked(it.id, me.id) &&
                    (it.yahooId.contains(q, true) || it.displayName.contains(q, true))
            }.take(50)
            obj("users" to arr(found.map { store.publicUser(it, me.id).put("isContact", store.isContact(me.id, it.id)) }))
        }

        // ── contacts ──
        r.on("GET", "contacts") -> obj("contacts" to store.groupsJson(r.me.id))
        r.on("GET", "contacts/blocked") -> {
            val me = r.me.id
            obj("contacts" to arr(store.blocks.filter { it.first == me }.mapNotNull { store.users[it.second] }.map {
                store.publicUser(it, me).put("blocked", true).put("blockedByPeer", store.blocked(it.id, me))
            }))
        }
        r.on("DELETE", "contacts/*") -> {
            val me = r.me.id
            val peer = r.int(0)
            if (store.contactsOf(me).remove(peer) == null) throw ApiError(404, "Not in your contacts")
            store.contactsOf(peer).remove(me)
            store.toUser(peer, "contact_removed", obj("contacts" to store.groupsJson(peer)))
            val groups = store.groupsJson(me)
            store.toUser(me, "contact_removed", obj("contacts" to groups))
            obj("contacts" to groups)
        }
        r.on("PATCH", "contacts/*/prefs") -> {
            applyContactPrefs(store, r.me.id, r.int(0), r.body)
            obj("contacts" to store.groupsJson(r.me.id))
        }
        r.on("POST", "contacts/*/block") || r.on("DELETE", "contacts/*/block") -> {
            val me = r.me.id
            val peer = store.user(r.int(0)).id
            if (peer == me) throw ApiError(400, "You can't block yourself")
            if (r.method == "POST") store.blocks += Pair(me, peer) else store.blocks -= Pair(me, peer)
            store.toUser(peer, if (r.method == "POST") "peer_blocked_you" else "peer_unblocked_you", obj("peerId" to me))
            val groups = store.groupsJson(me)
            store.toUser(me, "contact_blocked", obj("contacts" to groups))
            obj("contacts" to groups)
        }

        // ── chat ──
        r.on("GET", "chat/messages") -> {
            val me = r.me.id
            val since = r.query["since"]?.toIntOrNull() ?: 0
            val limit = (r.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 500)
            val list = store.messages.values.filter {
                it.roomId == 0 && it.id > since && (it.fromId == me || it.toId == me) && me !in it.hiddenFor &&
                    it.id > (store.clearedUpTo[Pair(me, if (it.fromId == me) it.toId else it.fromId)] ?: 0)
            }.take(limit)
            obj("messages" to arr(list.map { store.msgJson(it, me) }))
        }
        r.on("DELETE", "chat/threads/*") -> {
            clearThread(store, r.me.id, r.int(0))
            obj("ok" to true)
        }
        r.on("POST", "chat/upload") -> {
            r.me
            storeUpload(r)
        }
        r.on("GET", "chat/upload-limit") -> {
            r.me
            obj("maxBytes" to Store.MAX_UPLOAD_BYTES)
        }

        // ── rooms ──
        r.on("GET", "rooms") -> {
            val me = r.me.id
            val scope = r.query["scope"] ?: "all"
            val q = r.query["q"].orEmpty().trim()
            val list = store.rooms.values.filter {
                val member = it.members.containsKey(me)
                val pending = it.requests.values.any { p -> p.first == me && p.second == "pending" }
                when (scope) {
                    "mine" -> member
                    "public" -> !it.isPrivate
                    else -> member || pending || !it.isPrivate
                } && (q.isEmpty() || it.name.contains(q, true) || it.description.contains(q, true) || it.category.contains(q, true))
            }
            obj("rooms" to arr(list.map { store.roomJson(it, me) }))
        }
        r.on("POST", "rooms") -> {
            val me = r.me.id
            val name = r.str("name").ifBlank { throw ApiError(400, "Give the room a name") }.take(80)
            val room = Room(store.id(), name, r.str("description"), r.str("category").ifBlank { "General" }, me, r.body.optBoolean("isPrivate"))
            room.members[me] = Member("owner")
            store.rooms[room.id] = room
            store.toUser(me, "rooms_changed")
            store.roomJson(room, me).put("room", store.roomJson(room, me))
        }
        r.on("POST", "rooms/*/leave") -> {
            val me = r.me.id
            val room = store.room(r.int(0))
            if (!room.members.containsKey(me)) throw ApiError(404, "You are not in ${room.name}")
            store.removeRoomMember(room, me, kicked = false)
            store.toUser(me, "rooms_changed")
            obj("ok" to true)
        }
        r.on("GET", "rooms/*/call-prefs") || r.on("PATCH", "rooms/*/call-prefs") -> {
            val room = store.room(r.int(0))
            val m = room.members[r.me.id] ?: throw ApiError(403, "You are not in ${room.name}")
            if (r.body.has("callInvitesEnabled")) m.callInvitesEnabled = r.body.optBoolean("callInvitesEnabled", true)
            if (r.body.has("callInvitesSilent")) m.callInvitesSilent = r.body.optBoolean("callInvitesSilent", false)
            obj("prefs" to obj("callInvitesEnabled" to m.callInvitesEnabled, "callInvitesSilent" to m.callInvitesSilent))
        }
        r.on("POST", "rooms/*/icon") -> {
            val room = store.room(r.int(0))
            if (!store.isAdmin(room, r.me.id)) throw ApiError(403, "Only admins can change the icon")
            room.iconUrl = storeUpload(r).getString("url")
            store.toRoom(room, "room_updated", obj("roomId" to room.id))
            obj("iconUrl" to room.iconUrl, "room" to store.roomJson(room, r.me.id))
        }
        r.on("GET", "rooms/*/e2ee") -> {
            val me = r.me.id
            val room = store.room(r.int(0))
            if (!room.members.containsKey(me)) throw ApiError(403, "You are not in ${room.name}")
            val wraps = room.currentWraps()
            obj(
                "wrappedKey" to wraps[me], "keyVersion" to room.keyVersion, "hasAnyKey" to wraps.isNotEmpty(),
                "missingMemberIds" to arr(room.members.keys.filter { it !in wraps }),
            )
        }
        r.on("PUT", "rooms/*/e2ee") -> {
            val me = r.me.id
            val room = store.room(r.int(0))
            if (!room.members.containsKey(me)) throw ApiError(403, "You are not in ${room.name}")
            val version = r.body.optInt("keyVersion", 0)
            val current = room.currentWraps()
            when {
                version < 1 || version < room.keyVersion -> obj("stored" to 0, "error" to "Stale key version")
                version == room.keyVersion && current.isNotEmpty() && me !in current ->
                    obj("stored" to 0, "error" to "This room already has a key for version $version")
                else -> {
                    room.keyVersion = version
                    val wraps = room.wraps.getOrPut(version) { HashMap() }
                    val members = r.body.optJSONArray("members") ?: JSONArray()
                    var stored = 0
                    for (i in 0 until members.length()) {
                        val m = members.optJSONObject(i) ?: continue
                        val uid = m.optInt("userId")
                        val key = m.opt("wrappedKey") as? String ?: continue
                        if (!room.members.containsKey(uid)) continue
                        wraps[uid] = key
                        stored++
                    }
                    obj("stored" to stored)
                }
            }
        }
        r.on("GET", "rooms/*/join-requests") -> {
            val room = store.room(r.int(0))
            if (!store.isAdmin(room, r.me.id)) throw ApiError(403, "Only admins can see join requests")
            obj("requests" to arr(room.requests.filterValues { it.second == "pending" }.map { (id, p) ->
                obj("id" to id, "userId" to p.first, "user" to store.users[p.first]?.let { store.publicUser(it, r.me.id) }, "status" to p.second)
            }))
        }
        r.on("POST", "rooms/*/join-requests/*/approve") || r.on("POST", "rooms/*/join-requests/*/reject") -> {
            val room = store.room(r.int(0))
            val requestId = r.int(1)
            if (!store.isAdmin(room, r.me.id)) throw ApiError(403, "Only admins can decide join requests")
            val (uid, state) = room.requests[requestId] ?: throw ApiError(404, "No such request")
            if (state != "pending") throw ApiError(409, "This request was already handled")
            val approve = r.path.endsWith("/approve")
            room.requests[requestId] = uid to (if (approve) "approved" else "rejected")
            if (approve) store.addRoomMember(room, uid)
            val p = obj("roomId" to room.id, "roomName" to room.name, "room" to obj("id" to room.id, "name" to room.name))
            store.toUser(uid, if (approve) "room_join_approved" else "room_join_rejected", p)
            store.toUser(uid, "rooms_changed")
            room.members.filterValues { it.role != "member" }.keys.forEach {
                store.toUser(it, "room_join_handled", obj("roomId" to room.id, "requestId" to requestId, "status" to room.requests[requestId]?.second))
            }
            obj("ok" to true, "room" to store.roomJson(room, r.me.id))
        }

        // ── stories ──
        r.on("GET", "stories") -> {
            val me = r.me.id
            val visible = store.stories.values.filter { it.expiresAt.isAfter(Instant.now()) && store.canSeeStory(it, me) }
            val feeds = visible.groupBy { it.userId }.map { (uid, list) ->
                obj(
                    "user" to store.storyUser(store.user(uid), me),
                    "hasUnviewed" to (uid != me && list.any { !it.views.containsKey(me) }),
                    "latestAt" to iso(list.maxOf { it.createdAt }), "stories" to arr(list.map { store.storyJson(it, me) }),
                )
            }.sortedWith(compareBy<JSONObject>({ it.getJSONObject("user").getInt("id") != me }, { !it.getBoolean("hasUnviewed") })
                .thenByDescending { it.getString("latestAt") })
            obj("feeds" to arr(feeds), "stories" to arr(feeds))
        }
        r.on("POST", "stories") -> {
            val kind = r.str("kind").ifBlank { "text" }
            if (kind !in listOf("text", "image", "video")) throw ApiError(400, "Unknown story kind")
            if (kind == "text" && r.str("body").isEmpty()) throw ApiError(400, "Write something first")
            if (kind != "text" && r.str("mediaUrl").isEmpty()) throw ApiError(400, "Upload the media first")
            val s = Story(store.id(), r.me.id, kind, r.body.optString("body"), r.str("mediaUrl").ifBlank { null },
                r.str("mediaMime").ifBlank { null }, r.str("bgColor").ifBlank { "#5c2d91" })
            s.durationMs = r.body.optLong("durationMs", 0).takeIf { it > 0 }
            s.music = music(r.body)
            setPrivacy(s, r)
            store.stories[s.id] = s
            obj("story" to store.storyJson(s, r.me.id))
        }
        r.on("PATCH", "stories/*") -> {
            val s = ownStory(r)
            setPrivacy(s, r)
            obj("story" to store.storyJson(s, r.me.id))
        }
        r.on("DELETE", "stories/*") -> {
            store.stories.remove(ownStory(r).id)
            obj("ok" to true)
        }
        r.on("POST", "stories/*/view") -> {
            val s = visibleStory(r)
            if (s.userId != r.me.id) s.views.putIfAbsent(r.me.id, Instant.now())
            obj("ok" to true, "viewerCount" to s.views.size)
        }
        r.on("GET", "stories/*/viewers") -> {
            val s = ownStory(r)
            obj("viewers" to arr(s.views.entries.reversed().mapNotNull { (uid, at) ->
                store.users[uid]?.let { obj("user" to store.storyUser(it, r.me.id), "viewedAt" to iso(at), "reaction" to s.reactions[uid]) }
            }))
        }
        r.on("POST", "stories/*/react") -> {
            val s = visibleStory(r)
            val me = r.me.id
            if (s.userId == me) throw ApiError(400, "You can't react to your own story")
            val emoji = r.str("emoji")
            if (emoji.isEmpty() || s.reactions[me] == emoji) s.reactions.remove(me) else s.reactions[me] = emoji
            s.views.putIfAbsent(me, Instant.now())
            obj("story" to store.storyJson(s, me))
        }
        r.on("POST", "stories/*/reshare") -> {
            val original = visibleStory(r)
            val s = Story(store.id(), r.me.id, original.kind, original.body, original.mediaUrl, original.mediaMime, original.bgColor)
            s.durationMs = original.durationMs
            s.music = JSONObject(original.music.toString())
            s.resharedFromId = original.resharedFromId ?: original.id
            setPrivacy(s, r)
            store.stories[s.id] = s
            obj("story" to store.storyJson(s, r.me.id))
        }
        r.on("GET", "story-sounds") -> {
            val me = r.me.id
            val list = store.sounds.values.map { store.soundJson(it, me) }.sortedByDescending { it.getString("createdAt") }
            val sorted = if (r.query["sort"] == "trending") list.sortedByDescending { it.getInt("usageCount") } else list
            obj("sounds" to arr(sorted))
        }
        r.on("POST", "story-sounds") -> {
            val url = r.str("url").ifBlank { throw ApiError(400, "Upload the sound first") }
            val upload = store.uploads[url.substringAfterLast("/uploads/", "").substringBefore('?')]
            val title = r.str("title").ifBlank { upload?.originalName?.substringBeforeLast('.') ?: "" }.ifBlank { "Sound" }
            val s = Sound(store.id(), url, r.str("mime").ifBlank { upload?.mime }, title, r.str("artist").ifBlank { null }, r.me.id)
            store.sounds[s.id] = s
            obj("sound" to store.soundJson(s, r.me.id))
        }

        // ── devices and linking ──
        r.on("GET", "devices") -> {
            val me = r.me.id
            obj("devices" to arr(store.sessions.values.filter { it.userId == me }.map { deviceJson(it).put("current", it.id == r.token?.sessionId) }))
        }
        r.on("PATCH", "devices/*") -> {
            val s = store.sessions[r.int(0)]?.takeIf { it.userId == r.me.id } ?: throw ApiError(404, "No such device")
            s.displayName = r.str("displayName").ifBlank { throw ApiError(400, "Name can't be empty") }.take(80)
            store.toUser(s.userId, "device_list_updated")
            obj("device" to deviceJson(s))
        }
        r.on("DELETE", "devices/*") -> {
            val s = store.sessions[r.int(0)]?.takeIf { it.userId == r.me.id } ?: throw ApiError(404, "No such device")
            store.endSession(s.id)
            obj("ok" to true)
        }
        r.on("POST", "devices/link-sessions") -> {
            val ls = LinkSession(newToken(12), newToken(18), r.str("displayName").ifBlank { null }, r.str("platform").ifBlank { "web" }, r.str("clientName").ifBlank { null })
            store.linkSessions.values.removeIf { it.expiresAt.isBefore(Instant.now()) && it.auth == null }
            store.linkSessions[ls.sid] = ls
            obj("sid" to ls.sid, "code" to ls.code, "qr" to obj("sid" to ls.sid, "code" to ls.code).toString(), "expiresAt" to iso(ls.expiresAt))
        }
        r.on("GET", "devices/link-sessions/*") -> {
            val ls = store.linkSessions[r.args[0]]?.takeIf { it.code == r.query["code"] } ?: throw ApiError(404, "No such link session")
            val auth = ls.auth
            when {
                auth != null && !ls.collected -> JSONObject(auth.toString()).put("status", "approved").put("approvedBy", ls.approvedBy).also { ls.collected = true }
                auth != null -> obj("status" to "approved", "approvedBy" to ls.approvedBy)
                ls.expiresAt.isBefore(Instant.now()) -> obj("status" to "expired")
                else -> obj("status" to "pending", "expiresAt" to iso(ls.expiresAt))
            }
        }
        r.on("POST", "devices/link-sessions/*/approve") -> {
            val me = r.me
            val ls = store.linkSessions[r.args[0]]?.takeIf { it.code == r.str("qrToken") } ?: throw ApiError(404, "This code is not valid")
            if (ls.auth != null) throw ApiError(409, "This device is already linked")
            if (ls.expiresAt.isBefore(Instant.now())) throw ApiError(410, "This code has expired. Show a new one.")
            val name = r.str("displayName").take(80).ifBlank { ls.displayName ?: "Linked device" }
            val s = store.newSession(me.id, "linked", ls.platform, name, ls.clientName)
            ls.approvedBy = r.str("currentDeviceLabel").ifBlank { null }
            ls.auth = store.issueTokens(s)
            store.toUser(me.id, "device_list_updated")
            obj("ok" to true, "device" to deviceJson(s))
        }

        // ── stickers ──
        r.on("GET", "stickers") -> {
            val mine = r.me.stickers.map { (id, s) -> obj("id" to id.toString(), "url" to s.first, "label" to s.second) }
            obj("packs" to arr(if (mine.isEmpty()) emptyList() else listOf(obj("id" to "mine", "title" to "My stickers", "stickers" to arr(mine)))))
        }
        r.on("POST", "stickers") -> {
            val me = r.me
            val url = r.str("url").ifBlank { throw ApiError(400, "No sticker URL") }
            val id = me.stickers.entries.firstOrNull { it.value.first == url }?.key
                ?: store.id().also { me.stickers[it] = url to r.str("label") }
            obj("sticker" to obj("id" to id.toString(), "url" to url, "label" to me.stickers[id]?.second))
        }
        r.on("DELETE", "stickers/*") -> {
            r.me.stickers.remove(r.int(0)) ?: throw ApiError(404, "No such sticker")
            obj("ok" to true)
        }

        // ── E2EE key directory and wraps (stored and relayed as sent) ──
        r.on("PUT", "e2ee/keys") -> {
            val me = r.me.id
            val deviceId = r.str("deviceId").ifBlank { throw ApiError(400, "deviceId is required") }
            val key = r.str("publicKey").ifBlank { throw ApiError(400, "publicKey is required") }
            val keys = store.e2eeKeys.getOrPut(me) { LinkedHashMap() }
            if (keys[deviceId] != key) {
                val added = !keys.containsKey(deviceId)
                keys[deviceId] = key
                keysChanged(me)
                if (added) store.rooms.values.filter { it.members.containsKey(me) && it.currentWraps().isNotEmpty() }.forEach {
                    store.toRoom(it, "room_e2ee_needs_wraps", obj("roomId" to it.id, "userId" to me), except = me)
                }
            }
            obj("ok" to true)
        }
        r.on("GET", "e2ee/keys/*") -> {
            r.me
            val keys = store.e2eeKeys[store.user(r.int(0)).id].orEmpty()
            obj(
                "publicKey" to keys.values.lastOrNull(), "e2eeEnabled" to keys.isNotEmpty(),
                "devices" to arr(keys.map { (d, k) -> obj("deviceId" to d, "publicKey" to k) }),
            )
        }
        r.on("DELETE", "e2ee/keys/devices/*") -> {
            val me = r.me.id
            if (store.e2eeKeys[me]?.remove(r.args[0]) != null) keysChanged(me)
            obj("ok" to true)
        }
        r.on("GET", "e2ee/history-share") -> {
            val me = r.me.id
            val limit = (r.query["limit"]?.toIntOrNull() ?: 200).coerceIn(1, 500)
            val before = r.query["before"]?.toIntOrNull() ?: Int.MAX_VALUE
            val list = store.messages.values.filter {
                it.roomId == 0 && (it.fromId == me || it.toId == me) && !it.deleted && it.id < before && it.body.isNotEmpty()
            }.reversed().take(limit)
            obj("messages" to arr(list.map { obj("id" to it.id, "body" to it.body) }))
        }
        r.on("POST", "e2ee/dm-wraps") -> {
            val me = r.me.id
            val items = r.body.optJSONArray("items") ?: JSONArray()
            var updated = 0
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val m = store.messages[item.optInt("messageId")]?.takeIf { it.roomId == 0 && (it.fromId == me || it.toId == me) && !it.deleted } ?: continue
                if (addWraps(m, item)) updated++
            }
            obj("updated" to updated)
        }

        // ── flags, ICE, push ──
        r.on("GET", "feature-flags") -> {
            r.me
            obj("flags" to obj("e2ee_outbound" to store.e2eeOutbound), "e2ee_outbound" to store.e2eeOutbound)
        }
        r.on("GET", "ice-servers") -> {
            r.me
            obj("iceServers" to arr(store.iceServers.map { obj("urls" to arr(listOf(it))) }))
        }
        r.on("POST", "push/fcm-token") -> {
            val token = r.str("token").ifBlank { throw ApiError(400, "token is required") }
            r.me.fcmTokens[token] = r.str("platform").ifBlank { "android" }
            obj("ok" to true)
        }
        else -> throw ApiError(404, "not implemented")
    }

    // ── helpers ─────────────────────────────────────────────────────

    /** Stores the file part of a multipart body (any field name) and describes it as the app's UploadResult. */
    private fun storeUpload(r: Req): JSONObject {
        val part = filePart(r.raw, r.contentType) ?: throw ApiError(400, "Send the file as multipart/form-data")
        if (part.bytes.size > Store.MAX_UPLOAD_BYTES) throw ApiError(413, "File is too large")
        val ext = part.name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) }?.let { ".$it" }.orEmpty()
        val stored = newToken(12) + ext
        store.uploads[stored] = Upload(part.bytes, part.mime, part.name)
        val kind = when {
            part.mime.startsWith("image/") -> "image"
            part.mime.startsWith("video/") -> "video"
            part.mime.startsWith("audio/") -> "audio"
            else -> "file"
        }
        return obj("url" to "/uploads/$stored", "filename" to stored, "originalName" to part.name, "size" to part.bytes.size, "mime" to part.mime, "kind" to kind)
    }

    /** The first part that carries a filename (else the first part) of a multipart/form-data body. */
    private fun filePart(body: ByteArray, contentType: String): Part? {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return null
        val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        var first: Part? = null
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size + 2
            val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headerEnd < 0) break
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headerEnd + 4)
            if (next < 0) break
            val headers = String(body, start, headerEnd - start, Charsets.UTF_8)
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(headers)?.groupValues?.get(1)?.trim() ?: "application/octet-stream"
            val part = Part(filename ?: "file", mime, body.copyOfRange(headerEnd + 4, next))
            if (filename != null) return part
            if (first == null) first = part
            pos = next + 2
        }
        return first
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun deviceJson(s: Session) = obj(
        "id" to s.id, "deviceType" to s.deviceType, "platform" to s.platform, "displayName" to s.displayName,
        "clientName" to s.clientName, "linkedAt" to iso(s.linkedAt), "lastSeenAt" to iso(s.lastSeenAt), "revokedAt" to null,
    )

    private fun visibleStory(r: Req): Story =
        store.stories[r.int(0)]?.takeIf { it.expiresAt.isAfter(Instant.now()) && store.canSeeStory(it, r.me.id) }
            ?: throw ApiError(404, "This story is no longer available")

    private fun ownStory(r: Req): Story = store.stories[r.int(0)]?.takeIf { it.userId == r.me.id } ?: throw ApiError(404, "No such story")

    private fun setPrivacy(s: Story, r: Req) {
        val privacy = r.str("privacy").ifBlank { s.privacy }
        if (privacy !in listOf("everyone", "contacts", "show_to", "hide_from")) throw ApiError(400, "Unknown privacy")
        s.privacy = privacy
        s.audienceIds = r.ids("audienceIds")
    }

    /** Story music as sent; a known soundId fills in what the client left out. */
    private fun music(body: JSONObject): JSONObject {
        val m = JSONObject()
        val sound = store.sounds[body.optInt("soundId", 0)]
        if (sound != null) m.put("soundId", sound.id)
        fun pick(key: String, vararg alt: String, fallback: String?) {
            val v = (listOf(key) + alt).map { if (body.isNull(it)) "" else body.optString(it) }.firstOrNull { it.isNotBlank() } ?: fallback
            if (v != null) m.put(key, v)
        }
        pick("musicUrl", fallback = sound?.url)
        pick("musicMime", fallback = sound?.mime)
        pick("musicTitle", "title", fallback = sound?.title)
        pick("musicArtist", "artist", fallback = sound?.artist)
        if (m.has("musicUrl")) m.put("muteOriginalAudio", body.optBoolean("muteOriginalAudio", false))
        return m
    }

    private fun keysChanged(userId: Int) {
        val p = obj("userId" to userId)
        (store.watchersOf(userId) + store.contactsOf(userId).keys + userId).toSet().forEach { store.toUser(it, "e2ee_keys_updated", p) }
    }

    /** Appends a new sibling device's wraps to a DM's E2EE envelope or media metadata (the one edit the spec allows). */
    private fun addWraps(m: Msg, item: JSONObject): Boolean {
        val envelope = m.body.startsWith("YOYOE1:")
        val meta = try {
            if (envelope) JSONObject(String(Base64.getUrlDecoder().decode(m.body.removePrefix("YOYOE1:")), Charsets.UTF_8)) else JSONObject(m.body)
        } catch (e: Exception) {
            return false
        }
        fun merge(target: JSONObject, wraps: JSONArray?) {
            val list = target.optJSONArray("w") ?: JSONArray().also { target.put("w", it) }
            for (i in 0 until (wraps?.length() ?: 0)) {
                val w = wraps!!.optJSONObject(i) ?: continue
                val existing = (0 until list.length()).firstOrNull { list.optJSONObject(it)?.optString("d") == w.optString("d") }
                if (existing != null) list.put(existing, w) else list.put(w)
            }
        }
        item.optJSONArray("wraps")?.let { merge(meta, it) }
        val itemWraps = item.optJSONArray("itemWraps")
        val albumItems = meta.optJSONArray("items")
        for (i in 0 until (itemWraps?.length() ?: 0)) {
            val iw = itemWraps!!.optJSONObject(i) ?: continue
            albumItems?.optJSONObject(iw.optInt("index", -1))?.let { merge(it, iw.optJSONArray("wraps")) }
        }
        m.body = if (envelope) "YOYOE1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(meta.toString().toByteArray(Charsets.UTF_8)) else meta.toString()
        return true
    }

    private fun deleteAccount(u: User): JSONObject {
        val peers = store.contactsOf(u.id).keys + store.watchersOf(u.id)
        store.contacts.remove(u.id)
        store.contacts.values.forEach { it.remove(u.id) }
        store.blocks.removeIf { it.first == u.id || it.second == u.id }
        store.messages.values.removeIf { it.fromId == u.id || it.toId == u.id }
        store.stories.values.removeIf { it.userId == u.id }
        store.e2eeKeys.remove(u.id)
        store.rooms.values.filter { it.members.containsKey(u.id) }.forEach { store.removeRoomMember(it, u.id, kicked = false) }
        store.sessions.values.filter { it.userId == u.id }.map { it.id }.forEach { store.endSession(it) }
        store.users.remove(u.id)
        peers.forEach { store.toUser(it, "contact_removed", obj("contacts" to store.groupsJson(it))) }
        return obj("ok" to true)
    }
}
