// Stand-in for the app's server (the real one can't be had): the Socket.IO events that the app's
// SocketService emits, and the replies and relays it listens to (server-protocol.md §1). Each
// event is handled under the Store's lock, in the order the socket sent it.
package stubs.server

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal class SocketEvents(private val store: Store) {

    fun handle(c: Conn, event: String, args: Array<out Any?>): Unit = synchronized(store) {
        if (event == "disconnect" || event == "disconnecting") return
        val data = args.firstOrNull() as? JSONObject ?: JSONObject()
        if (event == "authenticate") return authenticate(c, data)
        // Events sent before authenticate is answered wait for it (the app flushes its queue on connect).
        if (c.userId == 0) {
            if (c.queued.size < 500) c.queued += event to arrayOf(*args)
            return
        }
        try {
            dispatch(c, c.userId, event, data)
        } catch (e: ApiError) {
            val error = obj("error" to e.message)
            when {
                event.startsWith("call_video_upgrade") -> c.send("call_video_upgrade_error", error)
                event == "call_add_participant" -> c.send("call_add_participant_error", error)
                event.startsWith("call_") || event.startsWith("group_call") -> c.send("call_error", error)
                event.contains("room") -> c.send("room_error", error.put("roomId", data.optInt("roomId", 0)))
                event.contains("contact") -> c.send("contact_error", error)
                else -> c.send("message_error", error)
            }
        } catch (e: Exception) {
            System.err.println("stub server: $event failed: $e")
            c.send("message_error", obj("error" to "Server error"))
        }
    }

    fun disconnected(c: Conn) = synchronized(store) {
        store.conns.remove(c.socket.id)
        val uid = c.userId
        if (uid == 0 || store.online(uid)) return@synchronized
        val u = store.users[uid] ?: return@synchronized
        u.lastSeenAt = Instant.now()
        store.broadcastPresence(u)
        store.calls[uid]?.let { endCall(it, uid, "disconnected") }
        store.groupCalls.values.forEach { it.participants.remove(uid) }
    }

    private fun authenticate(c: Conn, data: JSONObject) {
        val token = store.tokenUser(data.optString("token"))
        if (token == null) {
            c.queued.clear()
            c.send("auth_error", obj("error" to "Session expired. Sign in again."))
            return
        }
        val wasOnline = store.online(token.userId)
        c.userId = token.userId
        c.sessionId = token.sessionId
        store.sessions[token.sessionId]?.lastSeenAt = Instant.now()
        val u = store.user(token.userId)
        c.send("authenticated", obj("userId" to u.id, "user" to store.userJson(u), "contacts" to store.groupsJson(u.id)))
        if (!wasOnline) {
            store.broadcastPresence(u)
            // Messages that waited for this user are delivered now.
            store.messages.values.filter { it.roomId == 0 && it.toId == u.id && !it.delivered && !it.deleted }
                .groupBy { it.fromId }
                .forEach { (from, list) ->
                    list.forEach { it.delivered = true }
                    store.toUser(from, "message_delivered", obj("messageIds" to arr(list.map { it.id }), "toId" to u.id, "peerId" to u.id))
                }
        }
        val queued = c.queued.toList()
        c.queued.clear()
        queued.forEach { (event, args) -> handle(c, event, args) }
    }

    private fun JSONObject.id(key: String): Int = when (val v = opt(key)) {
        is Number -> v.toInt()
        is String -> v.toIntOrNull() ?: 0
        else -> 0
    }

    private fun dispatch(c: Conn, uid: Int, event: String, d: JSONObject) {
        val me = store.user(uid)
        when (event) {
            "client_presence" -> {
                c.visible = d.optBoolean("visible", true)
                c.activeChatId = d.id("activeChatId")
                c.activeRoomId = d.id("activeRoomId")
                if (c.visible && c.activeChatId > 0) markRead(uid, c.activeChatId)
                if (c.visible && c.activeRoomId > 0) store.rooms[c.activeRoomId]?.let { store.markRoomRead(it, uid) }
            }
            "set_status" -> {
                me.status = d.optString("status", me.status).ifBlank { "available" }
                me.statusMessage = d.optString("statusMessage", "")
                c.send("status_updated", obj("status" to me.status, "statusMessage" to me.statusMessage))
                store.broadcastPresence(me)
            }

            // ── contacts ──
            "get_contacts" -> c.send("contacts", store.groupsJson(uid))
            "add_contact" -> {
                val peer = store.userByYahooId(d.optString("yahooId"))
                    ?.takeIf { !store.blocked(it.id, uid) } ?: throw ApiError(404, "No user with that Yahoo ID")
                if (peer.id == uid) throw ApiError(400, "You can't add yourself")
                if (store.isContact(uid, peer.id)) throw ApiError(409, "${peer.displayName} is already in your contacts")
                if (store.blocked(uid, peer.id)) throw ApiError(403, "You blocked ${peer.displayName}. Unblock them first.")
                store.contactsOf(uid)[peer.id] = ContactPrefs(
                    d.optString("groupName").ifBlank { "Friends" }, d.optString("nickname").ifBlank { null },
                )
                if (!store.isContact(peer.id, uid)) {
                    store.contactsOf(peer.id)[uid] = ContactPrefs("Friends", null)
                    store.toUser(peer.id, "contacts", store.groupsJson(peer.id))
                }
                val groups = store.groupsJson(uid)
                c.send("contact_added", obj("contacts" to groups, "groups" to groups))
                store.connsOf(uid).filter { it !== c }.forEach { it.send("contacts", groups) }
            }
            "set_contact_pref" -> {
                applyContactPrefs(store, uid, d.id("contactId"), d.optJSONObject("prefs") ?: JSONObject())
            }

            // ── direct messages ──
            "send_message" -> sendMessage(c, me, d)
            "get_history" -> {
                val peer = d.id("contactId")
                val list = arr(store.dmsBetween(uid, peer).takeLast(200).map { store.msgJson(it, uid) })
                c.send("message_history", obj("contactId" to peer, "messages" to list, "history" to list))
                if (c.visible && c.activeChatId == peer) markRead(uid, peer)
            }
            "typing" -> {
                val to = d.id("toId")
                if (!store.blocked(uid, to) && !store.blocked(to, uid)) {
                    val typing = d.optBoolean("isTyping", false)
                    store.toUser(to, "user_typing", obj("fromId" to uid, "typing" to typing, "isTyping" to typing))
                }
            }
            "delete_message" -> {
                val m = dm(uid, d.id("messageId"))
                if (d.optString("scope") == "everyone") {
                    if (m.fromId != uid) throw ApiError(403, "Only the sender can delete a message for everyone")
                    tombstone(m)
                    val p = obj("messageId" to m.id, "scope" to "everyone")
                    store.toUser(m.fromId, "message_deleted", p)
                    store.toUser(m.toId, "message_deleted", p)
                } else {
                    m.hiddenFor += uid
                    store.toUser(uid, "message_deleted", obj("messageId" to m.id, "scope" to "me"))
                }
            }
            "delete_album_item" -> deleteAlbumItem(uid, dm(uid, d.id("messageId")), d)
            "message_reaction" -> {
                val m = dm(uid, d.id("messageId"))
                react(m, uid, d.optString("emoji"))
                val p = obj("messageId" to m.id, "reactions" to store.reactionsJson(m))
                store.toUser(m.fromId, "message_reaction", p)
                store.toUser(m.toId, "message_reaction", p)
            }
            "clear_thread" -> clearThread(store, uid, d.id("contactId"))
            "buzz" -> {
                val to = store.user(d.id("toId"))
                if (store.blocked(uid, to.id) || store.blocked(to.id, uid)) throw ApiError(403, "You can't buzz ${to.displayName}")
                if (!store.online(to.id)) throw ApiError(409, "${to.displayName} is offline")
                val now = Instant.now()
                store.toUser(to.id, "buzz_received", obj(
                    "fromId" to uid, "fromName" to me.displayName, "buzzId" to "buzz-$uid-${now.toEpochMilli()}", "createdAt" to iso(now),
                ))
            }

            // ── rooms ──
            "get_rooms" -> c.send("rooms_list", arr(store.rooms.values.filter {
                it.members.containsKey(uid) || !it.isPrivate || it.requests.values.any { r -> r.first == uid && r.second == "pending" }
            }.map { store.roomJson(it, uid) }))
            "subscribe_member_rooms" -> c.subscribed = true
            "join_room" -> {
                val r = store.room(d.id("roomId"))
                if (!r.members.containsKey(uid)) {
                    if (r.isPrivate) {
                        c.send("room_error", obj("roomId" to r.id, "error" to "${r.name} is private. Ask to join.", "needsApproval" to true))
                        return
                    }
                    store.addRoomMember(r, uid)
                }
                c.viewingRoomId = r.id
                store.markRoomRead(r, uid)
                c.send("room_joined", obj("room" to store.roomJson(r, uid), "members" to store.membersJson(r, uid)))
            }
            "leave_room" -> {
                val roomId = d.id("roomId")
                if (c.viewingRoomId == roomId) c.viewingRoomId = 0
                c.send("room_left", obj("roomId" to roomId))
            }
            "get_room_members" -> {
                val r = store.room(d.id("roomId"))
                if (r.isPrivate && !r.members.containsKey(uid)) throw ApiError(403, "You are not a member of ${r.name}")
                c.send("room_members", obj("roomId" to r.id, "members" to store.membersJson(r, uid)))
            }
            "get_room_history" -> {
                val r = memberRoom(uid, d.id("roomId"))
                val list = arr(store.messages.values.filter { it.roomId == r.id && uid !in it.hiddenFor }
                    .takeLast(200).map { store.msgJson(it, uid) })
                store.markRoomRead(r, uid)
                c.send("room_history", obj("roomId" to r.id, "messages" to list, "history" to list))
            }
            "send_room_message" -> sendRoomMessage(c, uid, d)
            "delete_room_message" -> {
                val m = roomMsg(uid, d.id("messageId"))
                val r = store.room(m.roomId)
                if (d.optString("scope") == "everyone") {
                    if (m.fromId != uid && !store.isAdmin(r, uid)) throw ApiError(403, "You can only delete your own messages")
                    tombstone(m)
                    toRoomAnd(c, r, "room_message_deleted", obj("roomId" to r.id, "messageId" to m.id, "scope" to "everyone"))
                } else {
                    m.hiddenFor += uid
                    store.toUser(uid, "room_message_deleted", obj("roomId" to r.id, "messageId" to m.id, "scope" to "me"))
                }
            }
            "delete_room_album_item" -> deleteAlbumItem(uid, roomMsg(uid, d.id("messageId")), d)
            "room_message_reaction" -> {
                val m = roomMsg(uid, d.id("messageId"))
                react(m, uid, d.optString("emoji"))
                toRoomAnd(c, store.room(m.roomId), "room_message_reaction", obj("messageId" to m.id, "roomId" to m.roomId, "reactions" to store.reactionsJson(m)))
            }
            "room_typing" -> {
                val r = memberRoom(uid, d.id("roomId"))
                val typing = d.optBoolean("isTyping", false)
                store.toRoom(r, "room_user_typing", obj(
                    "roomId" to r.id, "fromId" to uid, "fromName" to me.displayName, "typing" to typing, "isTyping" to typing,
                ), except = uid)
            }
            "delete_room" -> {
                val r = memberRoom(uid, d.id("roomId"))
                if (r.members[uid]?.role != "owner") throw ApiError(403, "Only the owner can delete ${r.name}")
                store.rooms.remove(r.id)
                for (member in r.members.keys) {
                    store.toUser(member, "room_deleted", obj("roomId" to r.id))
                    store.toUser(member, "rooms_changed")
                }
                store.conns.values.filter { it.viewingRoomId == r.id }.forEach { it.viewingRoomId = 0 }
            }
            "kick_room_member" -> {
                val r = memberRoom(uid, d.id("roomId"))
                val target = store.user(d.id("userId"))
                val role = r.members[target.id]?.role ?: throw ApiError(404, "${target.displayName} is not in ${r.name}")
                val myRole = r.members[uid]?.role
                if (target.id == uid || role == "owner" || myRole == "member" || (role == "admin" && myRole != "owner")) {
                    throw ApiError(403, "You can't remove ${target.displayName}")
                }
                store.removeRoomMember(r, target.id, kicked = true)
                store.toUser(target.id, "room_kicked", obj("roomId" to r.id, "kickedUserName" to target.displayName, "reason" to "removed"))
                store.toUser(target.id, "rooms_changed")
            }
            "set_room_member_role" -> {
                val r = memberRoom(uid, d.id("roomId"))
                val target = d.id("userId")
                val role = d.optString("role")
                if (r.members[uid]?.role != "owner") throw ApiError(403, "Only the owner can change roles")
                if (role != "admin" && role != "member") throw ApiError(400, "Unknown role")
                val m = r.members[target]?.takeIf { it.role != "owner" } ?: throw ApiError(404, "Not a member")
                m.role = role
                toRoomAnd(c, r, "room_members", obj("roomId" to r.id, "members" to store.membersJson(r, uid)))
                store.toUser(target, "room_updated", obj("roomId" to r.id))
            }
            "request_room_join" -> {
                val r = store.room(d.id("roomId"))
                if (r.members.containsKey(uid)) throw ApiError(409, "You are already in ${r.name}")
                val requestId = r.requests.entries.firstOrNull { it.value.first == uid && it.value.second == "pending" }?.key
                    ?: store.id().also { r.requests[it] = uid to "pending" }
                val p = obj(
                    "roomId" to r.id, "roomName" to r.name, "fromId" to uid, "fromName" to me.displayName, "requestId" to requestId,
                    "room" to obj("id" to r.id, "name" to r.name), "request" to obj("id" to requestId),
                )
                r.members.filterValues { it.role != "member" }.keys.forEach { store.toUser(it, "room_join_request", p) }
                store.toUser(uid, "room_join_requested", obj("roomId" to r.id, "requestId" to requestId))
            }
            "hide_room" -> {
                val r = memberRoom(uid, d.id("roomId"))
                r.members[uid]?.hidden = d.optBoolean("hidden", true)
                store.toUser(uid, "room_updated", obj("roomId" to r.id))
            }
            "add_room_member" -> {
                val r = memberRoom(uid, d.id("roomId"))
                if (r.isPrivate && !store.isAdmin(r, uid)) throw ApiError(403, "Only admins can add members to ${r.name}")
                val target = store.userByYahooId(d.optString("yahooId"))?.takeIf { !store.blocked(it.id, uid) }
                    ?: throw ApiError(404, "No user with that Yahoo ID")
                if (r.members.containsKey(target.id)) throw ApiError(409, "${target.displayName} is already in ${r.name}")
                store.addRoomMember(r, target.id)
                toRoomAnd(c, r, "room_members", obj("roomId" to r.id, "members" to store.membersJson(r, uid)))
                store.toUser(target.id, "rooms_changed")
            }

            // ── 1:1 calls ──
            "call_request" -> {
                val callee = store.user(d.id("toId"))
                val type = if (d.optString("callType").equals("video", true)) "video" else "audio"
                if (callee.id == uid || store.blocked(uid, callee.id) || store.blocked(callee.id, uid)) throw ApiError(403, "You can't call ${callee.displayName}")
                store.calls[uid]?.let { endCall(it, uid, "ended") }
                if (store.calls[callee.id] != null) return c.send("call_busy", obj("reason" to "busy", "toId" to callee.id))
                if (!store.online(callee.id)) throw ApiError(409, "${callee.displayName} is offline")
                val call = Call(uid, callee.id, type)
                call.callerSid = c.socket.id
                store.calls[uid] = call
                store.calls[callee.id] = call
                store.toUser(callee.id, "call_incoming", obj(
                    "fromId" to uid, "fromName" to me.displayName, "fromYahooId" to me.yahooId, "callType" to type, "callId" to call.callId,
                ))
                c.send("call_ringing", obj("toId" to callee.id, "callId" to call.callId))
            }
            "call_accept" -> {
                val call = store.calls[uid]?.takeIf { it.calleeId == uid && it.callerId == d.id("fromId") && it.answeredAt == null }
                    ?: throw ApiError(404, "This call has ended")
                call.answeredAt = Instant.now()
                call.calleeSid = c.socket.id
                toSide(call, call.callerId, "call_accepted", obj("fromId" to uid, "callId" to call.callId))
                store.connsOf(uid).filter { it !== c }.forEach { it.send("call_ended", obj("reason" to "answered_elsewhere", "fromId" to call.callerId)) }
            }
            "call_reject" -> {
                val call = store.calls[uid]?.takeIf { it.calleeId == uid && it.callerId == d.id("fromId") } ?: return
                toSide(call, call.callerId, "call_rejected", obj("fromId" to uid, "callId" to call.callId))
                store.connsOf(uid).filter { it !== c }.forEach { it.send("call_ended", obj("reason" to "rejected", "fromId" to call.callerId)) }
                finishCall(call, "declined")
            }
            "call_end" -> store.calls[uid]?.takeIf { it.peerOf(uid) == d.id("toId") }?.let { endCall(it, uid, null) }
            "webrtc_offer", "webrtc_answer", "webrtc_ice_candidate" -> {
                val to = d.id("toId")
                val key = when (event) { "webrtc_offer" -> "offer"; "webrtc_answer" -> "answer"; else -> "candidate" }
                if (store.blocked(uid, to) || store.blocked(to, uid)) return
                val p = obj("fromId" to uid, key to d.opt(key))
                val call = store.calls[uid]?.takeIf { it.peerOf(uid) == to }
                if (call != null) toSide(call, to, event, p) else store.toUser(to, event, p)
            }
            "call_video_upgrade_request" -> {
                val call = activeCall(uid, d.optString("callId"))
                if (call.callType == "video") throw ApiError(409, "This is already a video call")
                call.upgradeRequestedBy = uid
                c.send("call_video_upgrade_pending", obj("callId" to call.callId))
                toSide(call, call.peerOf(uid), "call_video_upgrade_request", obj(
                    "callId" to call.callId, "fromUserId" to uid, "toUserId" to call.peerOf(uid),
                    "fromName" to me.displayName, "fromYahooId" to me.yahooId,
                ))
            }
            "call_video_upgrade_accept" -> {
                val call = activeCall(uid, d.optString("callId"))
                if (call.upgradeRequestedBy != call.peerOf(uid)) throw ApiError(409, "No video request to accept")
                call.callType = "video"
                call.upgradeRequestedBy = null
                val p = obj("callId" to call.callId, "fromUserId" to uid)
                toSide(call, call.callerId, "call_video_upgrade_accept", p)
                toSide(call, call.calleeId, "call_video_upgrade_accept", p)
            }
            "call_video_upgrade_decline" -> {
                val call = activeCall(uid, d.optString("callId"))
                val requester = call.upgradeRequestedBy?.takeIf { it != uid } ?: return
                call.upgradeRequestedBy = null
                toSide(call, requester, "call_video_upgrade_decline", obj("callId" to call.callId, "fromUserId" to uid))
            }

            // ── group calls ──
            "call_add_participant" -> {
                val call = store.calls[uid]?.takeIf { it.answeredAt != null } ?: throw ApiError(409, "Add people once the call is connected")
                val type = if (d.optString("callType").equals("video", true)) "video" else call.callType
                val group = call.groupCallId?.let { store.groupCalls[it] }
                    ?: GroupCall("group-${store.id()}", uid, type).also {
                        it.participants += listOf(call.callerId, call.calleeId)
                        store.groupCalls[it.callId] = it
                        call.groupCallId = it.callId
                    }
                val ids = d.optJSONArray("toIds") ?: JSONArray()
                for (i in 0 until ids.length()) {
                    val u = store.users[ids.optInt(i)] ?: continue
                    if (u.id in group.participants) continue
                    if (store.blocked(u.id, uid) || store.blocked(uid, u.id) || !store.online(u.id)) {
                        c.send("call_add_participant_error", obj("error" to "${u.displayName} can't be reached"))
                        continue
                    }
                    group.invited += u.id
                    store.toUser(u.id, "group_call_invite_direct", obj(
                        "callId" to group.callId, "callType" to type, "hostName" to me.displayName, "hostId" to uid, "silent" to false,
                    ))
                }
            }
            "group_call_join" -> {
                val group = store.groupCalls[d.optString("callId")]?.takeIf { uid in it.invited || uid in it.participants }
                    ?: throw ApiError(404, "This call has ended")
                group.participants += uid
            }
            "group_call_leave" -> {
                val group = store.groupCalls[d.optString("callId")] ?: return
                group.participants.remove(uid)
                if (group.participants.size < 2) store.groupCalls.remove(group.callId)
            }
        }
    }

    // ── helpers ─────────────────────────────────────────────────────

    private fun dm(uid: Int, id: Int): Msg = store.messages[id]
        ?.takeIf { it.roomId == 0 && (it.fromId == uid || it.toId == uid) && uid !in it.hiddenFor }
        ?: throw ApiError(404, "Message not found")

    private fun roomMsg(uid: Int, id: Int): Msg = store.messages[id]
        ?.takeIf { it.roomId != 0 && store.rooms[it.roomId]?.members?.containsKey(uid) == true }
        ?: throw ApiError(404, "Message not found")

    private fun memberRoom(uid: Int, roomId: Int): Room {
        val r = store.room(roomId)
        if (!r.members.containsKey(uid)) throw ApiError(403, "You are not a member of ${r.name}")
        return r
    }

    /** Room followers plus the asking socket (which may not follow the room). */
    private fun toRoomAnd(c: Conn, r: Room, event: String, payload: Any) {
        store.toRoom(r, event, payload)
        if (!(c.subscribed || c.viewingRoomId == r.id)) c.send(event, payload)
    }

    private fun tombstone(m: Msg) {
        m.deleted = true
        m.body = ""
        m.reactions.clear()
    }

    /** One reaction per user: the same emoji again (or a blank one) removes it. */
    private fun react(m: Msg, uid: Int, emoji: String) {
        if (m.deleted) throw ApiError(409, "Message was deleted")
        if (emoji.isBlank() || m.reactions[uid] == emoji) m.reactions.remove(uid) else m.reactions[uid] = emoji
    }

    private fun markRead(reader: Int, peer: Int) {
        val unread = store.dmsBetween(reader, peer).filter { it.fromId == peer && !it.read && !it.deleted }
        if (unread.isEmpty()) return
        unread.forEach { it.read = true; it.delivered = true }
        if (store.user(reader).setting("showReadReceipts")) {
            store.toUser(peer, "message_read", obj("messageIds" to arr(unread.map { it.id }), "chatId" to reader, "peerId" to reader))
        }
    }

    private fun clientMessageId(d: JSONObject) =
        if (d.isNull("clientMessageId")) null else d.optString("clientMessageId").ifBlank { null }?.take(80)

    private fun sendMessage(c: Conn, me: User, d: JSONObject) {
        val to = store.users[d.id("toId")] ?: throw ApiError(404, "User not found")
        if (to.id == me.id) throw ApiError(400, "You can't message yourself")
        if (store.blocked(me.id, to.id)) throw ApiError(403, "You blocked ${to.displayName}")
        if (store.blocked(to.id, me.id)) throw ApiError(403, "${to.displayName} blocked you")
        val cmid = clientMessageId(d)
        store.messages.values.firstOrNull { cmid != null && it.roomId == 0 && it.fromId == me.id && it.clientMessageId == cmid }?.let {
            return c.send("message_sent", store.msgJson(it, me.id))
        }
        val body = d.opt("body") as? String ?: throw ApiError(400, "Message has no body")
        val replyTo = d.id("replyToId").takeIf { it > 0 && store.messages[it]?.roomId == 0 }
        val m = Msg(store.msgId(), me.id, to.id, 0, body, d.optString("type", "text").ifBlank { "text" }, replyTo, cmid)
        store.messages[m.id] = m
        deliverDm(m)
    }

    private fun deliverDm(m: Msg) {
        store.toUser(m.fromId, "message_sent", store.msgJson(m, m.fromId))
        if (!store.online(m.toId)) return
        m.delivered = true
        store.toUser(m.toId, "message_received", store.msgJson(m, m.toId))
        store.toUser(m.fromId, "message_delivered", obj("messageIds" to arr(listOf(m.id)), "toId" to m.toId, "peerId" to m.toId))
        if (store.connsOf(m.toId).any { it.visible && it.activeChatId == m.fromId }) markRead(m.toId, m.fromId)
    }

    private fun sendRoomMessage(c: Conn, uid: Int, d: JSONObject) {
        val r = memberRoom(uid, d.id("roomId"))
        val cmid = clientMessageId(d)
        store.messages.values.firstOrNull { cmid != null && it.roomId == r.id && it.fromId == uid && it.clientMessageId == cmid }?.let {
            return c.send("room_message_received", store.msgJson(it, uid))
        }
        val body = d.opt("body") as? String ?: throw ApiError(400, "Message has no body")
        val replyTo = d.id("replyToId").takeIf { store.messages[it]?.roomId == r.id }
        val m = Msg(store.msgId(), uid, 0, r.id, body, d.optString("type", "text").ifBlank { "text" }, replyTo, cmid)
        store.messages[m.id] = m
        toRoomAnd(c, r, "room_message_received", store.msgJson(m, uid))
        store.markRoomRead(r, uid)
        store.conns.values.filter { it.visible && (it.viewingRoomId == r.id || it.activeRoomId == r.id) }
            .forEach { store.markRoomRead(r, it.userId) }
    }

    private fun deleteAlbumItem(uid: Int, m: Msg, d: JSONObject) {
        if (m.type != "album" || m.deleted) throw ApiError(400, "Not an album")
        val itemId = d.optString("itemId")
        val room = store.rooms[m.roomId]
        if (d.optString("scope") == "everyone") {
            if (m.fromId != uid && (room == null || !store.isAdmin(room, uid))) throw ApiError(403, "Only the sender can remove this for everyone")
            m.body = store.albumWithout(m.body, setOf(itemId)) ?: throw ApiError(400, "Not an album")
            val empty = JSONObject(m.body).getJSONArray("items").length() == 0
            if (empty) tombstone(m)
            if (room != null) {
                if (empty) store.toRoom(room, "room_message_deleted", obj("roomId" to room.id, "messageId" to m.id, "scope" to "everyone"))
                else store.toRoom(room, "room_message_updated", store.msgJson(m, uid))
                return
            }
            for (party in listOf(m.fromId, m.toId)) {
                if (empty) store.toUser(party, "message_deleted", obj("messageId" to m.id, "scope" to "everyone"))
                else store.toUser(party, "message_updated", store.msgJson(m, party))
            }
        } else {
            val hidden = m.hiddenItems.getOrPut(uid) { HashSet() }
            hidden += itemId
            val left = JSONObject(store.bodyFor(m, uid)).getJSONArray("items").length()
            if (left == 0) m.hiddenFor += uid
            val prefix = if (room != null) "room_" else ""
            if (left == 0) store.toUser(uid, "${prefix}message_deleted", obj("roomId" to m.roomId, "messageId" to m.id, "scope" to "me"))
            else store.toUser(uid, "${prefix}message_updated", store.msgJson(m, uid))
        }
    }

    private fun activeCall(uid: Int, callId: String): Call =
        store.calls[uid]?.takeIf { it.answeredAt != null && (callId.isBlank() || it.callId == callId) }
            ?: throw ApiError(404, "No active call")

    /** Sends to the device that placed or answered the call, or to every device of that user before that. */
    private fun toSide(call: Call, userId: Int, event: String, payload: JSONObject) {
        val sid = if (userId == call.callerId) call.callerSid else call.calleeSid
        val conn = sid?.let { store.conns[it] }?.takeIf { it.userId == userId }
        if (conn != null) conn.send(event, payload) else store.toUser(userId, event, payload)
    }

    /** [by] hung up (or dropped off): tells the peer and writes the call log. */
    private fun endCall(call: Call, by: Int, reason: String?) {
        val peer = call.peerOf(by)
        val why = reason ?: if (call.answeredAt != null) "ended" else "cancelled"
        toSide(call, peer, "call_ended", obj("reason" to why, "fromId" to by, "callId" to call.callId))
        if (call.answeredAt == null && by == call.calleeId) {
            store.connsOf(by).forEach { it.send("call_ended", obj("reason" to why, "fromId" to call.callerId)) }
        }
        finishCall(call, if (call.answeredAt != null) "answered" else if (by == call.callerId) "missed" else "declined")
    }

    private fun finishCall(call: Call, outcome: String) {
        store.calls.remove(call.callerId)
        store.calls.remove(call.calleeId)
        val seconds = call.answeredAt?.let { Instant.now().epochSecond - it.epochSecond } ?: 0
        val body = obj("callType" to call.callType, "outcome" to outcome, "durationSec" to seconds, "byUserId" to call.callerId)
        val m = Msg(store.msgId(), call.callerId, call.calleeId, 0, body.toString(), "call", null, null)
        store.messages[m.id] = m
        deliverDm(m)
    }
}

/** Shared by the socket event and PATCH /api/contacts/:id/prefs. */
internal fun applyContactPrefs(store: Store, owner: Int, contactId: Int, prefs: JSONObject) {
    val p = store.contactsOf(owner)[contactId] ?: throw ApiError(404, "Not in your contacts")
    if (prefs.has("pinned")) p.pinned = prefs.optBoolean("pinned")
    if (prefs.has("muted")) p.muted = prefs.optBoolean("muted")
    if (prefs.has("archived")) p.archived = prefs.optBoolean("archived")
    if (prefs.has("mutedUntil")) p.mutedUntil = if (prefs.isNull("mutedUntil")) null else prefs.optString("mutedUntil")
    if (prefs.has("groupName")) p.groupName = prefs.optString("groupName").trim().ifBlank { p.groupName }.take(64)
    store.connsOf(owner).forEach { it.send("contact_pref_updated", obj("contacts" to store.groupsJson(owner))) }
}

/** Shared by the socket event clear_thread and DELETE /api/chat/threads/:peerId. */
internal fun clearThread(store: Store, owner: Int, peer: Int) {
    store.clearedUpTo[Pair(owner, peer)] = store.messages.keys.maxOrNull() ?: 0
    store.toUser(owner, "thread_cleared", obj("contactId" to peer, "peerId" to peer))
}
