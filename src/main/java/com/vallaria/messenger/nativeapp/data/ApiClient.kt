/*
 * Wraps the server's HTTP API: each suspend method builds a path and an optional JSON body, sends
 * it through requestJson or requestUpload on the IO dispatcher, and turns the JSON reply into app
 * data classes with the companion's parse functions. Both senders share one OkHttpClient and the
 * SessionStore. A 401 reply starts one token refresh and then one resend that reads the token
 * again from the session. Non-2xx replies become ApiException through parseError. Multipart
 * uploads build their own boundary and frame bytes, and chat uploads report progress through
 * ProgressRequestBody.
 */
package com.vallaria.messenger.nativeapp.data

import android.net.Uri
import com.vallaria.messenger.nativeapp.BuildConfig
import com.vallaria.messenger.nativeapp.YoyoApp
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client of the YOYO API: JSON over OkHttp, with `Authorization: Bearer <accessToken>` on
 * authenticated calls. The request helpers of data/ (ApiClientXxx.kt, SetContactPrefs.kt, ...) call
 * into it.
 */
class ApiClient(val session: SessionStore) {
    /**
     * One client serves every call of this instance, including uploadAvatar, which calls it
     * directly instead of going through requestJson or requestUpload.
     */
    internal val client: OkHttpClient = OkHttpClient()
    /**
     * The content type of every JSON body that buildJsonRequest creates.
     */
    internal val jsonMedia: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Sends [body] (none for GET) to BASE_URL + [path] and returns the JSON object of the reply.
     * A 401 on an authenticated call refreshes the session once and retries with the new token.
     * Any other non-2xx reply throws [parseError].
     */
    internal suspend fun requestJson(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject =
        withContext(Dispatchers.IO) {
            // The token is read from session.accessToken when the request is built, so the resend
            // below uses whatever refreshSession has stored. this@ApiClient is passed so the
            // builder can reach jsonMedia.
            var reply = execute(buildJsonRequest(path, auth, method, body, this@ApiClient, session.accessToken))
            // There is one retry at most: if the refreshed token also gets a 401, that second
            // reply goes on to parseError. Calls with auth false never refresh, and when
            // refreshSession returns false the first 401 is the error reported.
            if (reply.first == 401 && auth && refreshSession()) {
                reply = execute(buildJsonRequest(path, auth, method, body, this@ApiClient, session.accessToken))
            }
            val (code, text) = reply
            // For example, a 404 with {"error":"Not found"} throws ApiException("Not found", 404).
            if (code !in 200..299) throw parseError(code, text)
            // A 2xx reply with a blank body, such as an empty 204, gives an empty JSONObject
            // instead of failing to parse.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }

    /**
     * This is a blocking call, so both callers wrap it in withContext(Dispatchers.IO). use closes
     * the response, and a missing body reads as an empty string.
     */
    private fun execute(request: Request): Pair<Int, String> =
        client.newCall(request).execute().use { it.code to it.body?.string().orEmpty() }

    /**
     * Sends the request that [build] makes for the stored access token (the multipart builders of
     * data/), with the same 401 retry and error reading as [requestJson].
     */
    internal suspend fun requestUpload(build: (String?) -> Request): JSONObject =
        withContext(Dispatchers.IO) {
            // build runs again for the retry because a built Request keeps the token it was made
            // with. The lambda receives the stored token, which may be null.
            var reply = execute(build(session.accessToken))
            // There is no auth flag here, so any 401 tries a refresh before the reply is checked.
            if (reply.first == 401 && refreshSession()) reply = execute(build(session.accessToken))
            val (code, text) = reply
            if (code !in 200..299) throw parseError(code, text)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }

    /**
     * POST /api/chat/upload: [bytes] as the one multipart part, under [filename] and [mime]; the
     * stored file's URL and type come back. [onProgress] is told the bytes sent so far and the total.
     */
    suspend fun uploadChatFile(
        bytes: ByteArray,
        filename: String,
        mime: String,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ): UploadResult {
        // Each upload gets a random boundary. The same string goes into the frame bytes and into
        // MultipartRequestBody, so the two agree.
        val boundary = "yoyo-" + UUID.randomUUID()
        val (head, tail) = multipartFrame(boundary, filename, mime)
        // The declared length is head, file and tail together. A 120-byte head, a 1000-byte file
        // and a 50-byte tail give 1170, and that total is what onProgress receives as its second
        // argument.
        val body = MultipartRequestBody(boundary, (head.size + bytes.size + tail.size).toLong(), head, bytes, tail)
        // The progress wrapper sits around the whole multipart body, so the counted bytes include
        // the frame, not just the file.
        val json = requestUpload(uploadChatFileRequest(ProgressRequestBody(body, onProgress)))
        // Only url is required, and getString throws when it is missing. A missing size falls back
        // to the local byte count, a missing mime to the one sent, and a missing kind to "file".
        return UploadResult(
            url = json.getString("url"),
            filename = json.optStringOrNull("filename"),
            originalName = json.optStringOrNull("originalName"),
            size = json.optLong("size", bytes.size.toLong()),
            mime = json.optStringOrNull("mime") ?: mime,
            kind = json.optStringOrNull("kind") ?: "file",
        )
    }

    /** POST /api/rooms/{roomId}/icon; the room as the server now describes it, when it says. */
    suspend fun uploadRoomIcon(roomId: Int, bytes: ByteArray, filename: String, mime: String): RoomSummary? {
        val boundary = "yoyo-" + UUID.randomUUID()
        val (head, tail) = multipartFrame(boundary, filename, mime)
        // The frame and the file are joined into one array here, and this upload reports no
        // progress.
        val json = requestUpload(RoomIconRequest(roomId, boundary, head + bytes + tail))
        // A reply without a room object, or with one that parseRoomSummary rejects, gives null.
        return json.optJSONObject("room")?.let(ApiClient::parseRoomSummary)
    }

    /** The bytes before and after the file of a one-part multipart body (field "file"). */
    private fun multipartFrame(boundary: String, filename: String, mime: String): Pair<ByteArray, ByteArray> {
        // Double quotes are removed from the filename so it cannot end the quoted value early;
        // a"b.png is sent as ab.png. The empty line after Content-Type separates the part headers
        // from the file bytes.
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${filename.replace("\"", "")}\"\r\n" +
            "Content-Type: $mime\r\n\r\n"
        // Both pieces are UTF-8. The tail starts with CRLF to end the file data, then closes the
        // boundary with the trailing dashes.
        return head.toByteArray(Charsets.UTF_8) to "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)
    }

    /** Trades the refresh token for new tokens; false when there is none or the server refuses. */
    private suspend fun refreshSession(): Boolean {
        // A missing or blank refresh token returns false without any network call.
        val refresh = session.refreshToken?.takeIf { it.isNotBlank() } ?: return false
        return try {
            // postAuth runs with persist = true. Afterwards, requestJson and requestUpload read
            // session.accessToken again to build their retry.
            postAuth("/api/auth/refresh", JSONObject().put("refreshToken", refresh), persist = true)
            true
        } catch (_: Exception) {
            false
        }
    }

    /** Adds the music of a story to its POST /api/stories body; nothing when there is none. */
    internal fun putStoryMusic(body: JSONObject, music: StoryMusicSelection?) {
        // hasMusic is checked first, so a selection without music adds no keys at all, not even
        // muteOriginalAudio.
        if (music == null || !music.hasMusic) return
        music.soundId?.let { body.put("soundId", it) }
        // Blank strings are skipped, so the body never carries empty music fields.
        music.musicUrl?.takeIf { it.isNotBlank() }?.let { body.put("musicUrl", it) }
        music.musicMime?.takeIf { it.isNotBlank() }?.let { body.put("musicMime", it) }
        music.title?.takeIf { it.isNotBlank() }?.let { body.put("musicTitle", it) }
        music.artist?.takeIf { it.isNotBlank() }?.let { body.put("musicArtist", it) }
        // Once music is present, this key is always written, true or false.
        body.put("muteOriginalAudio", music.muteOriginalAudio)
    }

    /** PATCH /api/contacts/{id}/prefs through the top-level helper of SetContactPrefs.kt. */
    suspend fun setContactPrefs(
        contactUserId: Int,
        pinned: Boolean? = null,
        muted: Boolean? = null,
        archived: Boolean? = null,
        mutedUntil: String? = null,
        clearMute: Boolean = false,
    ): Map<String, List<ContactBuddy>> =
        setContactPrefs(this, contactUserId, pinned, muted, archived, mutedUntil, clearMute)

    /** PATCH /api/contacts/{id}/prefs with a group name: the contact moves into that group. */
    suspend fun setContactGroup(contactUserId: Int, groupName: String): Map<String, List<ContactBuddy>> {
        // The reply's contacts value is parsed by parseContactGroups, so the caller gets the full
        // group map back, not just the moved contact.
        val json = requestJson("PATCH", "/api/contacts/$contactUserId/prefs", JSONObject().put("groupName", groupName), true)
        return parseContactGroups(json.opt("contacts"))
    }

    /** POST /api/auth/logout: ends the server session of [refreshToken]. */
    suspend fun logout(refreshToken: String) {
        requestJson("POST", "/api/auth/logout", JSONObject().put("refreshToken", refreshToken), true)
    }

    /**
     * getJSONObject throws when the reply has no user object.
     */
    suspend fun fetchMe(): YoyoUser = parseUser(requestJson("GET", "/api/me", null, true).getJSONObject("user"))

    suspend fun fetchProfile(): ProfileBundle {
        val json = requestJson("GET", "/api/profile", null, true)
        // Missing settings parse as an empty object, so every setting takes its default from
        // parseSettings.
        return ProfileBundle(parseUser(json.getJSONObject("user")), parseSettings(json.optJSONObject("settings") ?: JSONObject()))
    }

    /** PATCH /api/profile; null fields are left out. */
    suspend fun updateProfile(displayName: String? = null, phone: String? = null): YoyoUser {
        // When both arguments are null, an empty object is still sent.
        val body = JSONObject()
        displayName?.let { body.put("displayName", it) }
        phone?.let { body.put("phone", it) }
        return parseUser(requestJson("PATCH", "/api/profile", body, true).getJSONObject("user"))
    }

    /** POST /api/profile/avatar as one multipart file part through [uploadAvatarRequest]. */
    suspend fun uploadAvatar(bytes: ByteArray, filename: String, mime: String): YoyoUser = withContext(Dispatchers.IO) {
        // The frame is built inline here, with the same field name "file" and the same quote
        // stripping as multipartFrame.
        val boundary = "yoyo-" + UUID.randomUUID()
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"${filename.replace("\"", "")}\"\r\n" +
            "Content-Type: $mime\r\n\r\n"
        val body = head.toByteArray() + bytes + "\r\n--$boundary--\r\n".toByteArray()
        // This request goes straight through client with the stored token. It has no refresh step,
        // so a 401 throws through parseError like any other non-2xx reply.
        val (code, text) = client.newCall(uploadAvatarRequest(boundary, body)(session.accessToken)).execute()
            .use { it.code to it.body?.string().orEmpty() }
        if (code !in 200..299) throw parseError(code, text)
        // The reply must hold a user object, or getJSONObject throws.
        parseUser(JSONObject(text).getJSONObject("user"))
    }

    suspend fun requestEmailOtp(email: String) {
        requestJson("POST", "/api/profile/email/otp", JSONObject().put("email", email), true)
    }

    suspend fun verifyEmailOtp(code: String): YoyoUser =
        parseUser(requestJson("POST", "/api/profile/email/verify", JSONObject().put("code", code), true).getJSONObject("user"))

    suspend fun changePassword(currentPassword: String, newPassword: String) {
        val body = JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword)
        requestJson("POST", "/api/auth/password", body, true)
    }

    /** DELETE /api/profile: the account and everything the server holds for it. */
    suspend fun deleteAccount() {
        requestJson("DELETE", "/api/profile", null, true)
    }

    /**
     * The contacts value may be an object keyed by group or a flat array; parseContactGroups
     * accepts both.
     */
    suspend fun fetchContacts(): Map<String, List<ContactBuddy>> =
        parseContactGroups(requestJson("GET", "/api/contacts", null, true).opt("contacts"))

    /** DELETE /api/contacts/{id}; returns the remaining groups. */
    suspend fun removeContact(contactUserId: Int): Map<String, List<ContactBuddy>> =
        parseContactGroups(requestJson("DELETE", "/api/contacts/$contactUserId", null, true).opt("contacts"))

    /** POST (block) or DELETE (unblock) /api/contacts/{id}/block; returns the groups. */
    suspend fun setContactBlocked(contactUserId: Int, blocked: Boolean): Map<String, List<ContactBuddy>> {
        // The path is the same for both actions; only the HTTP method chooses between block and
        // unblock.
        val json = requestJson(if (blocked) "POST" else "DELETE", "/api/contacts/$contactUserId/block", null, true)
        return parseContactGroups(json.opt("contacts"))
    }

    /**
     * parseBuddy drops entries that lack an id or a non-blank yahooId.
     */
    suspend fun fetchBlockedContacts(): List<ContactBuddy> =
        objects(requestJson("GET", "/api/contacts/blocked", null, true).optJSONArray("contacts")).mapNotNull(::parseBuddy)

    suspend fun reportUser(userId: Int, reason: String, details: String) {
        requestJson("POST", "/api/reports", JSONObject().put("userId", userId).put("reason", reason).put("details", details), true)
    }

    /** GET /api/users/search: users whose Yahoo ID or name contains [query]. */
    suspend fun searchUsers(query: String): List<ContactBuddy> =
        objects(requestJson("GET", "/api/users/search?q=${Uri.encode(query)}", null, true).optJSONArray("users")).mapNotNull(::parseBuddy)

    /**
     * Entries without an id are dropped. A missing type, platform or name gets the default below,
     * while the time fields stay null.
     */
    suspend fun fetchLinkedDevices(): List<LinkedDevice> =
        objects(requestJson("GET", "/api/devices", null, true).optJSONArray("devices")).mapNotNull { o ->
            if (!o.has("id")) return@mapNotNull null
            LinkedDevice(
                id = o.optInt("id"),
                deviceType = o.optStringOrNull("deviceType") ?: "phone",
                platform = o.optStringOrNull("platform") ?: "unknown",
                displayName = o.optStringOrNull("displayName") ?: "Device",
                clientName = o.optStringOrNull("clientName"),
                linkedAt = o.optStringOrNull("linkedAt"),
                lastSeenAt = o.optStringOrNull("lastSeenAt"),
                revokedAt = o.optStringOrNull("revokedAt"),
            )
        }

    suspend fun renameLinkedDevice(deviceId: Int, displayName: String) {
        requestJson("PATCH", "/api/devices/$deviceId", JSONObject().put("displayName", displayName), true)
    }

    suspend fun revokeLinkedDevice(deviceId: Int) {
        requestJson("DELETE", "/api/devices/$deviceId", null, true)
    }

    /** GET /api/chat/messages: the caller's direct messages with ids above [sinceId], oldest first. */
    suspend fun fetchMessagesSince(sinceId: Int): List<ChatMessage> =
        objects(requestJson("GET", "/api/chat/messages?since=$sinceId", null, true).optJSONArray("messages")).mapNotNull(::parseChatMessage)

    /** GET /api/rooms: [scope] is "all", "public" or "mine"; [query] filters by name, description or category. */
    suspend fun fetchRooms(scope: String, query: String = ""): List<RoomSummary> =
        objects(requestJson("GET", "/api/rooms?scope=$scope&q=${Uri.encode(query)}", null, true).optJSONArray("rooms"))
            .mapNotNull(::parseRoomSummary)

    /** POST /api/rooms/{id}/leave: ends the caller's membership. */
    suspend fun leaveRoom(roomId: Int) {
        requestJson("POST", "/api/rooms/$roomId/leave", null, true)
    }

    /** GET /api/stickers: the caller's packs, each {id, title, stickers:[{id, url, label}]}. */
    suspend fun fetchStickerPacks(): List<JSONObject> =
        objects(requestJson("GET", "/api/stickers", null, true).optJSONArray("packs"))

    suspend fun saveSticker(url: String) {
        requestJson("POST", "/api/stickers", JSONObject().put("url", url), true)
    }

    suspend fun deleteSticker(stickerId: String) {
        // The sticker id is a string placed in the path, so it is URL-encoded first.
        requestJson("DELETE", "/api/stickers/${Uri.encode(stickerId)}", null, true)
    }

    /** The largest upload the server accepts, in bytes. */
    suspend fun fetchUploadLimit(): Long =
        requestJson("GET", "/api/chat/upload-limit", null, true).optLong("maxBytes")

    suspend fun clearChatThread(peerId: Int) {
        requestJson("DELETE", "/api/chat/threads/$peerId", null, true)
    }

    suspend fun fetchStoryViewers(storyId: Int): List<StoryViewerInfo> {
        // Viewers whose user object is missing, or rejected by parseStoryUser, are dropped.
        // viewedAt and reaction may be null.
        val arr = requestJson("GET", "/api/stories/$storyId/viewers", null, true).optJSONArray("viewers")
        return objects(arr).mapNotNull { o ->
            val user = o.optJSONObject("user")?.let(::parseStoryUser) ?: return@mapNotNull null
            StoryViewerInfo(user, o.optStringOrNull("viewedAt"), o.optStringOrNull("reaction"))
        }
    }

    suspend fun fetchStorySounds(sort: String): List<StorySound> {
        // sort is URL-encoded. parseStorySound drops sounds that lack an id or a url.
        val json = requestJson("GET", "/api/story-sounds?sort=${Uri.encode(sort)}", null, true)
        return objects(json.optJSONArray("sounds")).mapNotNull(::parseStorySound)
    }

    /** GET /api/stories: one feed per author, with that author's stories. */
    suspend fun fetchStories(): List<StoryFeed> {
        // A feed without a valid user is dropped. A feed with no parsable stories is kept, with an
        // empty list.
        val json = requestJson("GET", "/api/stories", null, true)
        return objects(json.optJSONArray("feeds")).mapNotNull { o ->
            val user = o.optJSONObject("user")?.let(::parseStoryUser) ?: return@mapNotNull null
            StoryFeed(
                user = user,
                hasUnviewed = o.optBoolean("hasUnviewed", false),
                latestAt = o.optStringOrNull("latestAt"),
                stories = objects(o.optJSONArray("stories")).mapNotNull(::parseStoryItem),
            )
        }
    }

    suspend fun markStoryViewed(storyId: Int) {
        requestJson("POST", "/api/stories/$storyId/view", null, true)
    }

    /** PATCH /api/stories/{id}: the audience of one of the caller's stories. */
    suspend fun updateStoryPrivacy(storyId: Int, privacy: String, audienceIds: List<Int>): StoryItem {
        // audienceIds is sent as a JSON array even when the list is empty.
        val body = JSONObject().put("privacy", privacy).put("audienceIds", JSONArray(audienceIds))
        val json = requestJson("PATCH", "/api/stories/$storyId", body, true)
        // A story that parseStoryItem rejects becomes an ApiException, so callers never receive a
        // partial story.
        return parseStoryItem(json.getJSONObject("story")) ?: throw ApiException("Invalid story response")
    }

    /** The same emoji again takes the reaction back; the story comes back as it is now. */
    suspend fun reactToStory(storyId: Int, emoji: String): StoryItem {
        val json = requestJson("POST", "/api/stories/$storyId/react", JSONObject().put("emoji", emoji), true)
        // The reply's story is checked the same way as in updateStoryPrivacy.
        return parseStoryItem(json.getJSONObject("story")) ?: throw ApiException("Invalid story response")
    }

    suspend fun deleteStory(storyId: Int) {
        requestJson("DELETE", "/api/stories/$storyId", null, true)
    }

    /** The flags sit under "flags", or at the top level; only Boolean values count. */
    suspend fun fetchFeatureFlags(): Map<String, Boolean> {
        val json = requestJson("GET", "/api/feature-flags", null, true)
        // Without a flags object, the whole reply is scanned, so any other top-level Boolean also
        // counts as a flag.
        val flags = json.optJSONObject("flags") ?: json
        // For example, {"flags":{"a":true,"b":"yes"}} gives {a=true}, because the string value is
        // not a Boolean.
        return flags.keys().asSequence()
            .mapNotNull { k -> (flags.opt(k) as? Boolean)?.let { k to it } }
            .toMap()
    }

    suspend fun uploadE2eePublicKey(publicKeyB64: String, deviceId: String) {
        requestJson("PUT", "/api/e2ee/keys", JSONObject().put("publicKey", publicKeyB64).put("deviceId", deviceId), true)
    }

    suspend fun fetchE2eePeerKey(peerUserId: Int): E2eePeerKey {
        val json = requestJson("GET", "/api/e2ee/keys/$peerUserId", null, true)
        // Devices with a missing or blank deviceId or publicKey are dropped.
        val devices = objects(json.optJSONArray("devices")).mapNotNull { d ->
            val id = d.optStringOrNull("deviceId") ?: return@mapNotNull null
            val key = d.optStringOrNull("publicKey") ?: return@mapNotNull null
            E2eeDeviceKey(id, key)
        }
        // The top-level publicKey is null when missing or blank, and e2eeEnabled defaults to
        // false.
        return E2eePeerKey(json.optStringOrNull("publicKey"), json.optBoolean("e2eeEnabled", false), devices)
    }

    suspend fun deleteE2eeDeviceKey(deviceId: String) {
        requestJson("DELETE", "/api/e2ee/keys/devices/${Uri.encode(deviceId)}", null, true)
    }

    /** The caller's DM messages whose key wraps may be shared with its other devices. */
    suspend fun fetchE2eeHistoryShareCandidates(limit: Int): List<E2eeHistoryMessage> {
        // limit goes into the query exactly as passed.
        val json = requestJson("GET", "/api/e2ee/history-share?limit=$limit", null, true)
        return objects(json.optJSONArray("messages")).mapNotNull { o ->
            if (!o.has("id")) null else E2eeHistoryMessage(o.optInt("id"), o.optStringOrNull("body"))
        }
    }

    suspend fun postE2eeDmWraps(batch: JSONArray) {
        requestJson("POST", "/api/e2ee/dm-wraps", JSONObject().put("items", batch), true)
    }

    suspend fun fetchRoomE2ee(roomId: Int): RoomE2eeState {
        val json = requestJson("GET", "/api/rooms/$roomId/e2ee", null, true)
        val missing = json.optJSONArray("missingMemberIds")
        // Ids pass through toString and toIntOrNull, so 7 and "7" both give 7, and non-numeric
        // entries are dropped. keyVersion is 0 when absent, and a missing array gives an empty
        // list.
        return RoomE2eeState(
            wrappedKey = json.optStringOrNull("wrappedKey"),
            keyVersion = json.optInt("keyVersion", 0),
            missingMemberIds = (0 until (missing?.length() ?: 0)).mapNotNull { missing?.opt(it)?.toString()?.toIntOrNull() },
            hasAnyKey = json.optBoolean("hasAnyKey", false),
        )
    }

    suspend fun putRoomE2eeWraps(roomId: Int, keyVersion: Int, members: JSONArray): RoomE2eePutResult {
        val body = JSONObject().put("keyVersion", keyVersion).put("members", members)
        val json = requestJson("PUT", "/api/rooms/$roomId/e2ee", body, true)
        // stored is 0 when the reply omits it.
        return RoomE2eePutResult(json.optInt("stored", 0), json.optStringOrNull("error"))
    }

    /** "urls" may be one string or an array of them. */
    suspend fun fetchIceServers(): List<IceServerConfig> {
        val json = requestJson("GET", "/api/ice-servers", null, true)
        // A single urls string becomes a one-item list. A server whose urls is missing or blank is
        // dropped.
        return objects(json.optJSONArray("iceServers")).mapNotNull { o ->
            val urls = o.optJSONArray("urls")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                ?: listOfNotNull(o.optStringOrNull("urls"))
            if (urls.isEmpty()) null else IceServerConfig(urls, o.optStringOrNull("username"), o.optStringOrNull("credential"))
        }
    }

    suspend fun registerFcmToken(token: String) {
        // platform is always "android" from this client.
        requestJson("POST", "/api/push/fcm-token", JSONObject().put("token", token).put("platform", "android"), true)
    }

    data class E2eeDeviceKey(val deviceId: String, val publicKey: String)

    /**
     * publicKey is null when the reply has none or it is blank. devices holds the per-device keys
     * that have both fields.
     */
    data class E2eePeerKey(
        val publicKey: String?,
        val e2eeEnabled: Boolean,
        val devices: List<E2eeDeviceKey>,
    )

    /**
     * body is null when the reply's value is missing or blank.
     */
    data class E2eeHistoryMessage(val id: Int, val body: String?)

    /** [wrappedKey] is the caller's own wrap of the room key, as the JSON text it was put with. */
    data class RoomE2eeState(
        val wrappedKey: String?,
        val keyVersion: Int,
        val missingMemberIds: List<Int>,
        val hasAnyKey: Boolean,
    )

    /** A non-blank [error] means the wraps were not stored. */
    data class RoomE2eePutResult(val stored: Int, val error: String?)

    /**
     * Request builders and JSON parsers that use only their arguments and BASE_URL, callable from
     * other files in data/.
     */
    companion object {
        /** Server origin: the JVM property yoyo.baseUrl when set, else the build's BASE_URL. */
        val BASE_URL: String
            get() = System.getProperty("yoyo.baseUrl")?.takeIf { it.isNotBlank() }?.trimEnd('/')
                ?: BuildConfig.BASE_URL

        /** Builds the request of [requestJson] for a given token. GET carries no body. */
        fun buildJsonRequest(
            path: String,
            auth: Boolean,
            method: String,
            body: JSONObject?,
            client: ApiClient,
            token: String?,
        ): Request {
            // Only GET goes without a payload, so any other method with a null body sends "{}".
            // For example, POST with body null sends an empty object.
            val payload = if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(client.jsonMedia)
            return buildRequest(path, auth, method, payload, token)
        }

        /** POSTs a ready JSON text, with the stored access token when [auth]. */
        fun buildRawJsonRequest(path: String, auth: Boolean, json: String): Request {
            // runCatching turns any failure to read the app instance into a null token, so the
            // request still builds.
            val token = runCatching { YoyoApp.instance.session.accessToken }.getOrNull()
            return buildRequest(path, auth, "POST", json.toRequestBody("application/json; charset=utf-8".toMediaType()), token)
        }

        private fun buildRequest(path: String, auth: Boolean, method: String, body: okhttp3.RequestBody?, token: String?): Request {
            // path is appended as it is, so it needs its own leading slash and query string.
            val builder = Request.Builder().url(BASE_URL + path).method(method, body)
            // The header is added only when auth is true, with the token text inserted as given.
            if (auth) builder.header("Authorization", "Bearer ${token ?: ""}")
            return builder.build()
        }

        /** The server answers errors as {"error": "..."}; another body is shown as it is. */
        fun parseError(code: Int, body: String): ApiException {
            // A body that is not JSON leaves json null.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // {"error":"Bad"} gives "Bad", and {"message":"Bad"} gives the same. Non-JSON text
            // gives its first 200 trimmed characters. JSON without either key, or a blank body,
            // gives "Request failed (500)" for a 500.
            val message = json?.let { it.optStringOrNull("error") ?: it.optStringOrNull("message") }
                ?: body.trim().takeIf { it.isNotEmpty() && json == null }?.take(200)
                ?: "Request failed ($code)"
            return ApiException(message, code)
        }

        /**
         * user and accessToken are required, and the get calls throw without them. A missing
         * refreshToken reads as an empty string, because optString returns that for absent keys.
         */
        fun parseAuth(o: JSONObject): AuthResponse = AuthResponse(
            user = parseUser(o.getJSONObject("user")),
            accessToken = o.getString("accessToken"),
            refreshToken = o.optString("refreshToken"),
        )

        /** Same defaults as updateSettings: missing flags are on. */
        internal fun parseSettings(s: JSONObject): UserSettings = UserSettings(
            notifyCalls = s.optBoolean("notifyCalls", true),
            notifyMessages = s.optBoolean("notifyMessages", true),
            showLastSeen = s.optBoolean("showLastSeen", true),
            showOnlineStatus = s.optBoolean("showOnlineStatus", true),
            showReadReceipts = s.optBoolean("showReadReceipts", true),
            photoVisibility = s.optString("photoVisibility", "everyone").ifBlank { "everyone" },
            notificationSound = s.optString("notificationSound", "default").ifBlank { "default" },
        )

        /**
         * id and yahooId are required. A missing or blank displayName falls back to yahooId.
         * emailVerified is null when absent or JSON null, and the Boolean otherwise.
         */
        private fun parseUser(o: JSONObject): YoyoUser = YoyoUser(
            id = o.getInt("id"),
            yahooId = o.getString("yahooId"),
            displayName = o.optStringOrNull("displayName") ?: o.getString("yahooId"),
            status = o.optStringOrNull("status"),
            statusMessage = o.optStringOrNull("statusMessage"),
            avatar = o.optStringOrNull("avatar"),
            avatarUrl = o.optStringOrNull("avatarUrl"),
            email = o.optStringOrNull("email"),
            emailVerified = if (o.isNull("emailVerified")) null else o.optBoolean("emailVerified"),
        )

        /** The reply quote comes as "replyQuote" or "replyTo". */
        private fun parseReplyQuote(o: JSONObject): ReplyQuote? {
            // replyQuote wins when both keys are present. The quote id is 0 when missing.
            val q = o.optJSONObject("replyQuote") ?: o.optJSONObject("replyTo") ?: return null
            return ReplyQuote(q.optInt("id"), q.optStringOrNull("fromName"), q.optStringOrNull("preview"))
        }

        fun parseChatMessage(o: JSONObject): ChatMessage? {
            // A message needs both id and fromId. type defaults to text, and deliveryStatus falls
            // back to the status key and then to sent.
            if (!o.has("id") || !o.has("fromId")) return null
            return ChatMessage(
                id = o.optInt("id"),
                fromId = o.optInt("fromId"),
                toId = o.optInt("toId"),
                body = o.optString("body"),
                type = o.optStringOrNull("type") ?: "text",
                fromName = o.optStringOrNull("fromName"),
                createdAt = o.optStringOrNull("createdAt"),
                deleted = o.optBoolean("deleted", false),
                replyQuote = parseReplyQuote(o),
                replyToId = if (o.isNull("replyToId")) null else o.optInt("replyToId"),
                reactions = parseReactions(o.optJSONArray("reactions")),
                isEmoticon = o.optBoolean("isEmoticon", false),
                deliveryStatus = o.optStringOrNull("deliveryStatus") ?: o.optStringOrNull("status") ?: "sent",
                clientMessageId = o.optStringOrNull("clientMessageId"),
            )
        }

        fun parseRoomMessage(o: JSONObject): RoomMessage? {
            // roomId is required along with id. fromId is 0 when missing.
            if (!o.has("id") || !o.has("roomId")) return null
            return RoomMessage(
                id = o.optInt("id"),
                roomId = o.optInt("roomId"),
                fromId = o.optInt("fromId"),
                fromYahooId = o.optStringOrNull("fromYahooId"),
                fromName = o.optStringOrNull("fromName"),
                body = o.optString("body"),
                type = o.optStringOrNull("type") ?: "text",
                createdAt = o.optStringOrNull("createdAt"),
                deleted = o.optBoolean("deleted", false),
                replyToId = if (o.isNull("replyToId")) null else o.optInt("replyToId"),
                replyQuote = parseReplyQuote(o),
                reactions = parseReactions(o.optJSONArray("reactions")),
                clientMessageId = o.optStringOrNull("clientMessageId"),
            )
        }

        fun parseRoomSummary(o: JSONObject): RoomSummary? {
            if (!o.has("id")) return null
            // A room without a non-blank name is dropped. Missing counts default to 0, and missing
            // flags to false.
            val name = o.optStringOrNull("name") ?: return null
            return RoomSummary(
                id = o.optInt("id"),
                name = name,
                description = o.optStringOrNull("description") ?: "",
                category = o.optStringOrNull("category") ?: "General",
                createdBy = o.optInt("createdBy", 0),
                createdAt = o.optStringOrNull("createdAt"),
                isPrivate = o.optBoolean("isPrivate", false),
                maxUsers = o.optInt("maxUsers", 1000000),
                memberCount = o.optInt("memberCount", 0),
                iconUrl = o.optStringOrNull("iconUrl"),
                isHidden = o.optBoolean("isHidden", false),
                isMember = o.optBoolean("isMember", false),
                isOwner = o.optBoolean("isOwner", false),
                myRole = o.optStringOrNull("myRole"),
                isAdmin = o.optBoolean("isAdmin", false),
                myJoinStatus = o.optStringOrNull("myJoinStatus"),
                unreadCount = o.optInt("unreadCount", 0),
            )
        }

        fun parseRoomMember(o: JSONObject): RoomMember? {
            if (!o.has("id")) return null
            // role defaults to member, and displayName to yahooId.
            val yahooId = o.optStringOrNull("yahooId") ?: return null
            return RoomMember(
                id = o.optInt("id"),
                yahooId = yahooId,
                displayName = o.optStringOrNull("displayName") ?: yahooId,
                status = o.optStringOrNull("status"),
                statusMessage = o.optStringOrNull("statusMessage"),
                avatar = o.optStringOrNull("avatar"),
                avatarUrl = o.optStringOrNull("avatarUrl"),
                role = o.optStringOrNull("role") ?: "member",
                isOwner = o.optBoolean("isOwner", false),
            )
        }

        private fun parseBuddy(o: JSONObject): ContactBuddy? {
            if (!o.has("id")) return null
            val yahooId = o.optStringOrNull("yahooId") ?: return null
            // This gives three states: null when the key is missing or JSON null, otherwise the
            // Boolean. Callers can therefore tell an unset pref from false.
            fun flag(key: String): Boolean? = if (o.isNull(key)) null else o.optBoolean(key)
            return ContactBuddy(
                id = o.optInt("id"),
                yahooId = yahooId,
                displayName = o.optStringOrNull("displayName") ?: yahooId,
                status = o.optStringOrNull("status"),
                statusMessage = o.optStringOrNull("statusMessage"),
                avatar = o.optStringOrNull("avatar"),
                avatarUrl = o.optStringOrNull("avatarUrl"),
                pinned = flag("pinned"),
                muted = flag("muted"),
                archived = flag("archived"),
                mutedUntil = o.optStringOrNull("mutedUntil"),
                blocked = flag("blocked"),
                blockedByPeer = flag("blockedByPeer"),
                lastSeenAt = o.optStringOrNull("lastSeenAt"),
                lastMessageAt = o.optStringOrNull("lastMessageAt"),
                lastMessagePreview = o.optStringOrNull("lastMessagePreview"),
            )
        }

        /**
         * Contact groups come as an object keyed by group name, or as one array of buddies that
         * each name their "groupName" ("Friends" when they don't). Anything else gives no groups.
         */
        fun parseContactGroups(raw: Any?): Map<String, List<ContactBuddy>> {
            // linkedMapOf keeps the groups in the order the reply lists them.
            val groups = linkedMapOf<String, MutableList<ContactBuddy>>()
            // Any other value, null included, gives an empty map.
            when (raw) {
                is JSONObject -> for (name in raw.keys()) {
                    // A group whose value is not an array is still kept, as an empty list.
                    groups[name] = objects(raw.optJSONArray(name)).mapNotNull(::parseBuddy).toMutableList()
                }
                is JSONArray -> for (o in objects(raw)) {
                    val buddy = parseBuddy(o) ?: continue
                    // For example, buddies with groupName Family, none and Family give Family with
                    // the first and third, and Friends with the second.
                    groups.getOrPut(o.optStringOrNull("groupName") ?: "Friends") { mutableListOf() } += buddy
                }
            }
            return groups
        }

        /**
         * Entries are one per user ({userId, emoji}) or one per emoji ({emoji, count, userIds});
         * entries of the same emoji are merged into one reaction.
         */
        fun parseReactions(arr: JSONArray?): List<MessageReaction> {
            // Reactions keep the order in which each emoji first appears.
            val byEmoji = linkedMapOf<String, MessageReaction>()
            for (o in objects(arr)) {
                // Entries without a non-blank emoji are skipped.
                val emoji = o.optStringOrNull("emoji") ?: continue
                // userIds takes precedence over userId. Its items pass through toString, so
                // numbers and numeric strings both count.
                val ids = o.optJSONArray("userIds")?.let { a -> (0 until a.length()).mapNotNull { a.opt(it)?.toString()?.toIntOrNull() } }
                    ?: listOfNotNull(if (o.isNull("userId")) null else o.optInt("userId"))
                // Without a count, the number of ids is used, but never less than 1, so an entry
                // with no ids counts as 1.
                val count = o.optInt("count", ids.size.coerceAtLeast(1))
                val prev = byEmoji[emoji]
                // For example, {emoji:X, userId:3} and {emoji:X, userId:5} merge into one reaction
                // with count 2 and userIds [3, 5]. Counts add up, while user ids are deduplicated.
                byEmoji[emoji] = MessageReaction(emoji, (prev?.count ?: 0) + count, (prev?.userIds.orEmpty() + ids).distinct())
            }
            return byEmoji.values.toList()
        }

        private fun parseStoryUser(o: JSONObject): StoryUser? {
            if (!o.has("id")) return null
            // A story user needs an id and a non-blank yahooId; displayName falls back to yahooId.
            val yahooId = o.optStringOrNull("yahooId") ?: return null
            return StoryUser(
                id = o.optInt("id"),
                yahooId = yahooId,
                displayName = o.optStringOrNull("displayName") ?: yahooId,
                status = o.optStringOrNull("status"),
                statusMessage = o.optStringOrNull("statusMessage"),
                avatar = o.optStringOrNull("avatar"),
                avatarUrl = o.optStringOrNull("avatarUrl"),
            )
        }

        fun parseStoryItem(o: JSONObject): StoryItem? {
            if (!o.has("id")) return null
            // A story without a valid user is rejected, so every parsed story has an owner.
            val user = o.optJSONObject("user")?.let(::parseStoryUser) ?: return null
            // The audience ids go through toString and toIntOrNull like the room key's member ids,
            // so non-numeric entries drop out.
            val audience = o.optJSONArray("audienceIds")
            return StoryItem(
                id = o.optInt("id"),
                kind = o.optStringOrNull("kind") ?: "text",
                body = o.optString("body"),
                mediaUrl = o.optStringOrNull("mediaUrl"),
                mediaMime = o.optStringOrNull("mediaMime"),
                bgColor = o.optStringOrNull("bgColor") ?: "#5c2d91",
                createdAt = o.optStringOrNull("createdAt"),
                expiresAt = o.optStringOrNull("expiresAt"),
                viewed = o.optBoolean("viewed", false),
                viewerCount = o.optInt("viewerCount", 0),
                privacy = o.optStringOrNull("privacy") ?: "contacts",
                audienceIds = (0 until (audience?.length() ?: 0)).mapNotNull { audience?.opt(it)?.toString()?.toIntOrNull() },
                durationMs = if (o.isNull("durationMs")) null else o.optLong("durationMs"),
                musicUrl = o.optStringOrNull("musicUrl"),
                musicMime = o.optStringOrNull("musicMime"),
                muteOriginalAudio = o.optBoolean("muteOriginalAudio", false),
                soundId = if (o.isNull("soundId")) null else o.optInt("soundId"),
                musicTitle = o.optStringOrNull("musicTitle"),
                musicArtist = o.optStringOrNull("musicArtist"),
                resharedFromId = if (o.isNull("resharedFromId")) null else o.optInt("resharedFromId"),
                resharedFrom = o.optJSONObject("resharedFrom")?.let(::parseStoryUser),
                myReaction = o.optStringOrNull("myReaction"),
                reactionCount = o.optInt("reactionCount", 0),
                user = user,
            )
        }

        fun parseStorySound(o: JSONObject): StorySound? {
            if (!o.has("id")) return null
            // A sound without a url is dropped. title defaults to "Sound", and createdBy is null
            // without a valid user.
            val url = o.optStringOrNull("url") ?: return null
            return StorySound(
                id = o.optInt("id"),
                url = url,
                mime = o.optStringOrNull("mime"),
                title = o.optStringOrNull("title") ?: "Sound",
                artist = o.optStringOrNull("artist"),
                usageCount = o.optInt("usageCount", 0),
                sampleStoryId = if (o.isNull("sampleStoryId")) null else o.optInt("sampleStoryId"),
                createdAt = o.optStringOrNull("createdAt"),
                createdBy = o.optJSONObject("createdBy")?.let(::parseStoryUser),
            )
        }

        /** The object entries of [arr]; others are skipped. */
        private fun objects(arr: JSONArray?): List<JSONObject> =
            (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }
    }
}

/** [body], telling [onProgress] the bytes written so far and the total after each write. */
private class ProgressRequestBody(
    private val body: RequestBody,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    /**
     * Type and length pass straight through, so OkHttp sees the wrapped body's own values and
     * total stays accurate.
     */
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        // total is the wrapped length. With 10000 bytes sent in writes of 8192 and 1808, the calls
        // are (8192, 10000) and then (10000, 10000).
        val total = contentLength()
        var written = 0L
        // The counter sits beneath the buffer, so it counts bytes as they leave toward sink, not
        // as the body writes them into the buffer.
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                // This runs on the thread doing the upload, which inside requestUpload is the IO
                // dispatcher.
                onProgress(written, total)
            }
        }.buffer()
        body.writeTo(counting)
        // The flush pushes the last buffered bytes through the counter, so the final callback
        // reports written equal to total and every byte reaches sink.
        counting.flush()
    }
}

/** A missing key, JSON null and a blank string all read as null. */
private fun JSONObject.optStringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
