/*
 * Provides end-to-end encryption for direct messages and rooms, using P-256 ECDH and AES-GCM, with
 * keys held in a SharedPreferences store. DM text and media are sealed with a fresh 32-byte
 * message key that is wrapped once for each device of the peer and of the sender (v3); payloads
 * without wraps are opened with a fixed pair key derived from both identity keys. Each room shares
 * one 32-byte key, which is fetched as a per-device wrap, or generated and published when none
 * exists, and is then cached in memory and persisted per user. ensureReady must run first to set
 * the user, the device id and the key pair.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * E2EE — ECDH P-256 + AES-GCM.
 * الشكل v3: مفتاح رسالة عشوائي يُلَفّ لكل جهاز.
 */
class E2eeManager(
    context: Context,
    private val api: ApiClient,
) {
    companion object {
        /**
         * Envelope marker: the text after it is base64url-encoded JSON that carries "iv" and "ct",
         * and optionally "t" (room), "v" (format) and "w" (per-device wraps).
         */
        const val PREFIX = "YOYOE1:"
        private const val TAG = "E2eeManager"
        /** مدة صلاحية مفتاح نظير في الكاش. */
        private const val PEER_KEY_TTL_MS = 60_000L
        /** نظير بلا مفتاح — إعادة جلب أسرع. */
        private const val NULL_PEER_TTL_MS = 15_000L
        /**
         * Used by deriveAesKey with the two user ids appended in ascending order, so both parties
         * hash the same info string for the same pair.
         */
        const val INFO = "yoyo-e2ee-v1"
        /**
         * Separates the KDF for DM message-key wraps from the room-wrap KDF, so one ECDH secret
         * yields different AES keys in each use.
         */
        const val DEVICE_WRAP_INFO = "yoyo-device-wrap-v1"
        const val LOCKED = "🔒 Encrypted message / رسالة مشفرة"
        /**
         * Returned in place of the body whenever a DM or room decrypt cannot produce plaintext: no
         * user, a wrong payload kind, no usable key, or any exception.
         */
        const val FAIL = "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
        const val ROOM_WRAP_INFO = "yoyo-room-wrap-v1"
        private const val PREFS = "yoyo_e2ee_secure"
        /**
         * Name of the unencrypted store that buildPrefs falls back to. Data written to one store
         * is not visible in the other.
         */
        private const val PREFS_FALLBACK = "yoyo_e2ee_fallback"
        /**
         * Room keys are stored under this prefix plus "<userId>:<roomId>". For example, user 7 and
         * room 42 give "room_key_v1_7:42".
         */
        private const val KEY_ROOM_PREFIX = "room_key_v1_"
        /**
         * Persisted copy of the server's outbound flag, so `enabled` reflects the last known value
         * right after a restart and before the next refresh.
         */
        private const val KEY_REMOTE_OUTBOUND = "e2ee_remote_outbound"
        private const val KEY_PUB = "pub_raw_b64"
        private const val KEY_PRIV = "priv_pkcs8_b64"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_ENABLED = "e2ee_enabled"

        /** uncompressed P-256 point: 0x04 ‖ X(32) ‖ Y(32). */
        fun encodeUncompressed(pub: ECPublicKey): ByteArray {
            // toFixed normalises each coordinate to exactly 32 bytes, because
            // BigInteger.toByteArray can add a sign byte or drop leading zero bytes.
            val x = pub.w.affineX.toFixed(32)
            val y = pub.w.affineY.toFixed(32)
            return ByteArray(65).also { out ->
                out[0] = 0x04
                x.copyInto(out, 1)
                y.copyInto(out, 33)
            }
        }

        fun decodeUncompressed(raw: ByteArray): ECPublicKey {
            // Only the 65-byte uncompressed form is accepted. A 33-byte compressed point or a
            // wrong prefix throws IllegalArgumentException.
            require(raw.size == 65 && raw[0] == 0x04.toByte()) { "bad public key" }
            val x = BigInteger(1, raw.copyOfRange(1, 33))
            val y = BigInteger(1, raw.copyOfRange(33, 65))
            // The curve parameters are looked up by name, so the decoded point is placed on
            // secp256r1, the same curve used by the key generators below.
            val params = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }
            val ecSpec = params.getParameterSpec(ECParameterSpec::class.java)
            val spec = ECPublicKeySpec(ECPoint(x, y), ecSpec)
            return KeyFactory.getInstance("EC").generatePublic(spec) as ECPublicKey
        }

        /**
         * Big-endian fixed width. A 33-byte array with a leading sign byte keeps its last 32
         * bytes, and a 31-byte value gets one leading zero byte.
         */
        private fun BigInteger.toFixed(len: Int): ByteArray {
            val bytes = toByteArray()
            return when {
                bytes.size == len -> bytes
                bytes.size > len -> bytes.copyOfRange(bytes.size - len, bytes.size)
                else -> ByteArray(len).also { bytes.copyInto(it, len - bytes.size) }
            }
        }

        /** سرّ ECDH — 32 بايت دائماً (حشو بأصفار بادئة أو قصّ من اليسار). */
        fun padShared(shared: ByteArray): ByteArray {
            // Same fixed-width rule, applied to the raw ECDH secret so that both sides hash
            // identical 32-byte input. For example, a 31-byte secret becomes 0x00 followed by
            // those 31 bytes.
            if (shared.size == 32) return shared
            if (shared.size > 32) return shared.copyOfRange(shared.size - 32, shared.size)
            return ByteArray(32).also { shared.copyInto(it, 32 - shared.size) }
        }

        /** base64url بدون =. */
        fun base64Url(data: ByteArray): String =
            Base64.encodeToString(
                data,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
            )

        fun base64UrlDecode(s: String): ByteArray {
            // Converts to the standard alphabet and restores the padding that base64Url strips. A
            // 10-character input gets (4 − 2) % 4 = 2 "=" characters; a 12-character input gets
            // none.
            var std = s.replace('-', '+').replace('_', '/')
            val pad = (4 - std.length % 4) % 4
            if (pad > 0) std += "=".repeat(pad)
            return Base64.decode(std, Base64.DEFAULT)
        }
    }

    /**
     * Holding the application context means this manager does not keep a shorter-lived Activity
     * context alive.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = buildPrefs()
    /**
     * Maps a user id to that user's fetched keys and fetch time. Every read and write of it goes
     * through `lock`.
     */
    private val peerCache = linkedMapOf<Int, CachedPeerKey>()
    private val lock = Any()

    @Volatile
    var myUserId = 0
        private set
    @Volatile
    private var myDeviceId = ""
    fun getMyDeviceId(): String = myDeviceId

    @Volatile
    private var remoteOutbound: Boolean = prefs.getBoolean(KEY_REMOTE_OUTBOUND, false)

    /**
     * roomKeyCache is the fast path in ensureRoomKey. roomKeyRawCache is the copy that the sharing
     * and distribution methods publish from, and it is also filled from persisted storage.
     */
    private val roomKeyCache = linkedMapOf<Int, ByteArray>()
    private val roomKeyRawCache = linkedMapOf<Int, ByteArray>()
    /**
     * roomKeyVersion holds the version stored for each cached key. roomPendingVersion holds the
     * minimum version required after a rekey, until a key at that version is cached.
     */
    private val roomKeyVersion = linkedMapOf<Int, Int>()
    private val roomPendingVersion = linkedMapOf<Int, Int>()
    /** غرف شارك فيها هذا الجهاز — لإعادة نشر مفاتيحها لأجهزتك الأخرى. */
    private val knownRoomIds = linkedSetOf<Int>()

    /** القراءة تتبع إعداد الإرسال من السيرفر؛ الكتابة تحفظ الإعداد المحلي فقط. */
    var enabled: Boolean
        get() = remoteOutbound
        set(value) {
            prefs.edit().putBoolean(KEY_ENABLED, value).apply()
        }

    fun applyFeatureFlags(flags: Map<String, Boolean>) {
        // If the flag map has no "e2ee_outbound" entry, the current setting is left unchanged. Any
        // value other than true turns outbound encryption off.
        if (flags.containsKey("e2ee_outbound")) {
            setRemoteOutbound(flags["e2ee_outbound"] == true)
        }
    }

    fun applyFeatureFlagsJson(flags: JSONObject?) {
        if (flags != null && flags.has("e2ee_outbound")) {
            // This is the JSON form of applyFeatureFlags. A flag that is present but not boolean
            // is read as false by optBoolean.
            setRemoteOutbound(flags.optBoolean("e2ee_outbound", false))
        }
    }

    private fun setRemoteOutbound(on: Boolean) {
        // An unchanged flag returns early. A change clears the peer cache, so every peer's keys
        // and e2eeEnabled state are fetched again.
        if (remoteOutbound == on) return
        remoteOutbound = on
        prefs.edit().putBoolean(KEY_REMOTE_OUTBOUND, on).apply()
        synchronized(lock) {
            peerCache.clear()
        }
    }

    suspend fun refreshOutboundFlag() {
        // On a failed fetch the flag keeps its previous value, and the failure is only logged.
        try {
            applyFeatureFlags(api.fetchFeatureFlags())
        } catch (e: Exception) {
            Log.w(TAG, "feature flags refresh failed", e)
        }
    }

    private fun buildPrefs(): SharedPreferences {
        // Tries a master-key-protected store first. If creating it throws, the plain private store
        // with a different name is used instead.
        return try {
            val masterKey = MasterKey.Builder(appContext)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                appContext,
                PREFS,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            Log.w(TAG, "E2EE prefs fallback", e)
            appContext.getSharedPreferences(PREFS_FALLBACK, Context.MODE_PRIVATE)
        }
    }

    private fun loadOrCreateDeviceId(): String {
        // Returns the stored id when it is present and not blank, and records it in myDeviceId.
        // Otherwise a new "and-<uuid>" id is saved and returned.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it.also { did -> myDeviceId = did } }
        // معرّف جديد لهذا الجهاز يُحفظ في prefs.
        val fresh = "and-" + UUID.randomUUID()
        prefs.edit().putString(KEY_DEVICE_ID, fresh).apply()
        return fresh.also { did -> myDeviceId = did }
    }

    suspend fun ensureReady(userId: Int) {
        // Signing in as a different positive user clears all in-memory peer and room state.
        // Persisted room keys remain, because their prefs keys include the user id.
        val switchedUser = this.myUserId > 0 && this.myUserId != userId
        if (switchedUser) {
            synchronized(lock) {
                peerCache.clear()
                roomKeyCache.clear()
                roomKeyRawCache.clear()
                roomKeyVersion.clear()
                roomPendingVersion.clear()
                knownRoomIds.clear()
            }
        }
        this.myUserId = userId
        // A non-positive id is still stored, which disables later operations, but no device id or
        // key pair is created.
        if (userId <= 0) return
        refreshOutboundFlag()
        // Device id and key pair are created under `lock`, so concurrent ensureReady calls cannot
        // generate two different identities.
        val myDeviceId = synchronized(lock) { loadOrCreateDeviceId() }
        // A null result means key generation failed, and in that case nothing is uploaded.
        val publicKeyB64 = synchronized(lock) { loadOrCreatePublicB64() } ?: return
        try {
            // An upload failure is only logged. The next ensureReady call uploads the same stored
            // key again.
            api.uploadE2eePublicKey(publicKeyB64, myDeviceId)
        } catch (e: Exception) {
            Log.w(TAG, "upload e2ee key failed", e)
        }
    }

    /** يضيف لفّات مفاتيح رسائل DM السابقة لأجهزتك الأخرى. */
    suspend fun shareHistoryWithSiblingDevices(): Int = withContext(Dispatchers.IO) {
        if (myUserId <= 0) return@withContext 0
        // A forced refresh lists every device registered to this account. With fewer than two
        // devices there is no sibling to share with.
        val peer = fetchPeer(myUserId, forceRefresh = true)
        if (peer.devices.size < 2) return@withContext 0
        var shared = 0
        // Runs at most four rounds. Each round fetches up to 200 candidates and posts up to 50
        // updated messages. It stops early on an empty list, an empty batch, a failed post or a
        // batch under 50. For example, rounds of 50, 50 and 12 return 112.
        repeat(4) {
            val msgs = try {
                api.fetchE2eeHistoryShareCandidates(200)
            } catch (e: Exception) {
                Log.w(TAG, "history-share list failed", e)
                return@withContext shared
            }
            if (msgs.isEmpty()) return@withContext shared
            val batch = JSONArray()
            for (m in msgs) {
                if (batch.length() >= 50) break
                try {
                    val b = m.body ?: continue
                    // Text envelopes. Room payloads ("t":"r") and v2 payloads are skipped, so only
                    // DM payloads that have wraps are extended.
                    if (b.startsWith(PREFIX)) {
                        val payload = JSONObject(String(base64UrlDecode(b.substring(PREFIX.length)), Charsets.UTF_8))
                        if (payload.optString("t") == "r" || payload.optInt("v", 1) == 2) continue
                        val wraps = payload.optJSONArray("w") ?: continue
                        if (wraps.length() == 0) continue
                        // The message key must open with one of this device's wraps. If it cannot,
                        // no wraps are added for the message.
                        val msgKey = unwrapMsgKey(payload) ?: continue
                        val add = JSONArray()
                        appendMissingDeviceWraps(add, wraps, msgKey, peer.devices)
                        if (add.length() > 0) {
                            batch.put(JSONObject().put("messageId", m.id).put("wraps", add))
                        }
                    } else {
                        // Non-envelope bodies are read as media metadata. They are either an
                        // "items" list, where each encrypted item has its own wraps and is
                        // addressed by index, or a single object with "enc" and "w".
                        val payload = JSONObject(b)
                        val items = payload.optJSONArray("items")
                        if (items != null) {
                            val itemWraps = JSONArray()
                            for (i in 0 until items.length()) {
                                val item = items.optJSONObject(i) ?: continue
                                if (!item.optBoolean("enc") || !item.has("w")) continue
                                val wraps = item.optJSONArray("w") ?: continue
                                if (wraps.length() == 0) continue
                                val msgKey = unwrapMsgKey(JSONObject().put("w", wraps)) ?: continue
                                val add = JSONArray()
                                appendMissingDeviceWraps(add, wraps, msgKey, peer.devices)
                                if (add.length() > 0) {
                                    itemWraps.put(JSONObject().put("index", i).put("wraps", add))
                                }
                            }
                            if (itemWraps.length() > 0) {
                                batch.put(JSONObject().put("messageId", m.id).put("itemWraps", itemWraps))
                            }
                        } else if (payload.optBoolean("enc") && payload.has("w")) {
                            val wraps = payload.optJSONArray("w") ?: continue
                            if (wraps.length() == 0) continue
                            val msgKey = unwrapMsgKey(JSONObject().put("w", wraps)) ?: continue
                            val add = JSONArray()
                            appendMissingDeviceWraps(add, wraps, msgKey, peer.devices)
                            if (add.length() > 0) {
                                batch.put(JSONObject().put("messageId", m.id).put("wraps", add))
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A parse or crypto error skips only this message. The rest of the batch is
                    // still built.
                    Log.d(TAG, "skip history share msg ${m.id}", e)
                }
            }
            if (batch.length() == 0) {
                return@withContext shared
            }
            try {
                api.postE2eeDmWraps(batch)
            } catch (e: Exception) {
                Log.w(TAG, "post dm wraps failed", e)
                return@withContext shared
            }
            // Counts messages, not wraps. One message that gains wraps for three devices adds 1.
            shared += batch.length()
            if (batch.length() < 50) return@withContext shared
        }
        shared
    }

    /**
     * Appends to the first array one wrap of msgKey for each device whose id does not appear in
     * `existing`. Matching is by device id only, and a device whose wrap throws is skipped
     * silently.
     */
    private fun appendMissingDeviceWraps(
        wraps: JSONArray,
        existing: JSONArray,
        msgKey: ByteArray,
        devices: List<DevicePub>,
    ) {
        for (d in devices) {
            val dup = (0 until existing.length()).any { i ->
                existing.optJSONObject(i)?.optString("d") == d.deviceId
            }
            if (dup) continue
            try {
                val wrap = wrapKeyForDevice(msgKey, d.publicKeyB64)
                wraps.put(
                    JSONObject()
                        .put("d", d.deviceId)
                        .put("eph", wrap.getString("eph"))
                        .put("iv", wrap.getString("iv"))
                        .put("ct", wrap.getString("ct")),
                )
            } catch (_: Exception) {}
        }
    }

    suspend fun revokeMyDeviceKey() {
        // If no device id is loaded yet, the stored id is loaded, or a new one is created, so the
        // delete always names an id.
        val did = if (myDeviceId.isNotBlank()) myDeviceId else loadOrCreateDeviceId()
        try {
            api.deleteE2eeDeviceKey(did)
        } catch (e: Exception) {
            Log.w(TAG, "revoke e2ee device key failed", e)
        }
    }

    fun isEnvelope(body: String?): Boolean = body?.startsWith(PREFIX) == true

    /**
     * Returns the plaintext when outbound encryption is off, when either user id is not positive,
     * or when sealWithMsgKey returns null because the peer has encryption off or no wrap could be
     * built. Exceptions such as a peer without keys are rethrown.
     */
    suspend fun encryptText(plaintext: String, peerUserId: Int): String {
        if (!enabled || myUserId <= 0 || peerUserId <= 0) return plaintext
        return try {
            val plain = plaintext.toByteArray(Charsets.UTF_8)
            val sealed = sealWithMsgKey(plain, peerUserId) ?: return plaintext
            // The envelope is PREFIX followed by base64url of the v3 JSON object
            // {"v":3,"iv","ct","w"}.
            PREFIX + base64Url(sealed.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            // A peer whose keys can't be had is sent nothing, not plaintext; the caller reports it.
            Log.w(TAG, "encrypt failed", e)
            throw e
        }
    }

    suspend fun decryptText(body: String, peerUserId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0) return FAIL
        return try {
            val payload = JSONObject(String(base64UrlDecode(body.substring(PREFIX.length)), Charsets.UTF_8))
            // A room payload cannot be opened on the DM path.
            if (payload.optString("t") == "r") return FAIL
            // iv and ct are decoded before the version check, so a payload missing either one
            // yields FAIL even in v3 form.
            val iv = Base64.decode(payload.getString("iv"), Base64.DEFAULT)
            val ct = Base64.decode(payload.getString("ct"), Base64.DEFAULT)
            // Any payload that is v3 or carries wraps is opened per device. Older payloads fall
            // through to the fixed pair key built from the peer's primary key.
            if (payload.optInt("v", 1) == 3 || payload.has("w")) {
                return String(openV3(payload), Charsets.UTF_8)
            }
            val peer = fetchPeer(peerUserId)
            val aesKey = peer.publicKeyB64?.takeIf { it.isNotBlank() }
                ?.let { deriveAesKey(it, peerUserId) }
                ?: return FAIL
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "decrypt failed", e)
            FAIL
        }
    }

    suspend fun decryptMessage(msg: ChatMessage, myId: Int = myUserId): ChatMessage {
        if (msg.type != "text" || !isEnvelope(msg.body)) return msg
        // The peer is whichever side is not me. For example, with myId 5, a message from 5 to 9
        // uses peer 9, and a message from 9 to 5 also uses 9.
        val peer = if (msg.fromId == myId) msg.toId else msg.fromId
        return msg.copy(body = decryptText(msg.body, peer))
    }

    suspend fun decryptMessages(list: List<ChatMessage>, myId: Int = myUserId): List<ChatMessage> =
        list.map { decryptMessage(it, myId) }

    /** صورة/ملف وسيط — تشفير ثنائي فقط (لا base64 داخل الملف). */
    data class MediaCipher(
        val ivB64: String,
        val cipherBytes: ByteArray,
        val wraps: JSONArray? = null,
        /** 3 = مفتاح لكل جهاز (DM) */
        val v: Int = 1,
    )

    suspend fun encryptMediaBytes(plain: ByteArray, peerUserId: Int): MediaCipher? {
        if (!enabled || myUserId <= 0 || peerUserId <= 0) return null
        return try {
            // Unlike encryptText, every failure here returns null instead of throwing. The ct
            // string is decoded back to raw bytes, so the file holds binary ciphertext.
            val sealed = sealWithMsgKey(plain, peerUserId) ?: return null
            MediaCipher(
                ivB64 = sealed.getString("iv"),
                cipherBytes = Base64.decode(sealed.getString("ct"), Base64.DEFAULT),
                wraps = sealed.optJSONArray("w"),
                v = 3,
            )
        } catch (e: Exception) {
            Log.w(TAG, "media encrypt failed", e)
            null
        }
    }

    suspend fun decryptMediaBytes(
        cipherBytes: ByteArray,
        ivB64: String,
        peerUserId: Int,
        wraps: JSONArray? = null,
    ): ByteArray? {
        if (myUserId <= 0) return null
        return try {
            // When wraps are supplied, a v3 payload is rebuilt around the bytes. They are
            // re-encoded to base64 because openV3 reads "iv" and "ct" as JSON strings.
            if (wraps != null && wraps.length() > 0) {
                val payload = JSONObject()
                    .put("v", 3)
                    .put("iv", ivB64)
                    .put("ct", Base64.encodeToString(cipherBytes, Base64.NO_WRAP))
                    .put("w", wraps)
                return openV3(payload)
            }
            val peer = fetchPeer(peerUserId)
            val key = peer.publicKeyB64?.takeIf { it.isNotBlank() }
                ?.let { deriveAesKey(it, peerUserId) }
                ?: return null
            val iv = Base64.decode(ivB64, Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.doFinal(cipherBytes)
        } catch (e: Exception) {
            Log.w(TAG, "media decrypt failed", e)
            null
        }
    }

    /** لمسار الرفع: يُعيد بايتات مشفّرة + metadata iv (بدون header مشفّر). */
    suspend fun prepareDmMediaUpload(
        plain: ByteArray,
        peerUserId: Int,
        baseMeta: JSONObject,
    ): Pair<ByteArray, JSONObject>? {
        val cipher = encryptMediaBytes(plain, peerUserId) ?: return null
        // baseMeta is copied through a toString round trip, so the caller's object is not
        // modified. A null return means no encryption was applied.
        val meta = JSONObject(baseMeta.toString())
            .put("enc", true)
            .put("v", cipher.v)
            .put("iv", cipher.ivB64)
        cipher.wraps?.let { meta.put("w", it) }
        return cipher.cipherBytes to meta
    }

    // ── E2EE غرف (مفتاح مشترك) ──────────────────────────────────────────

    /** تشفير نص غرفة بمفتاح الغرفة المشترك. */
    suspend fun encryptRoomText(plaintext: String, roomId: Int, memberIds: List<Int> = emptyList()): String {
        if (!enabled || myUserId <= 0 || roomId <= 0) return plaintext
        return try {
            val key = ensureRoomKey(roomId, memberIds) ?: return plaintext
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
            // Room text uses the shared room key directly: {"v":2,"t":"r",iv,ct}, with no
            // per-device wraps.
            val payload = JSONObject()
                .put("v", 2)
                .put("t", "r")
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
            PREFIX + base64Url(payload.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            Log.w(TAG, "room encrypt failed; sending plaintext", e)
            plaintext
        }
    }

    suspend fun decryptRoomText(body: String, roomId: Int): String {
        if (!isEnvelope(body)) return body
        if (myUserId <= 0) return FAIL
        return try {
            val payload = JSONObject(String(base64UrlDecode(body.substring(PREFIX.length)), Charsets.UTF_8))
            if (payload.optString("t") != "r" && payload.optInt("v", 0) != 2) return FAIL
            // Called with no member list, so a key generated here is published only to this user
            // and to the members the server reports as missing.
            val key = ensureRoomKey(roomId) ?: return FAIL
            val iv = Base64.decode(payload.getString("iv"), Base64.DEFAULT)
            val ct = Base64.decode(payload.getString("ct"), Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            String(cipher.doFinal(ct), Charsets.UTF_8)
        } catch (e: Exception) {
            Log.w(TAG, "room decrypt failed", e)
            FAIL
        }
    }

    suspend fun decryptRoomMessage(msg: RoomMessage): RoomMessage {
        // Only text and sticker bodies are treated as possible room envelopes. All other types are
        // returned unchanged.
        if (msg.type != "text" && msg.type != "sticker") return msg
        if (!isEnvelope(msg.body)) return msg
        return msg.copy(body = decryptRoomText(msg.body, msg.roomId))
    }

    suspend fun decryptRoomMessages(list: List<RoomMessage>): List<RoomMessage> =
        list.map { decryptRoomMessage(it) }

    suspend fun encryptRoomMediaBytes(
        plain: ByteArray,
        roomId: Int,
        memberIds: List<Int> = emptyList(),
    ): MediaCipher? {
        if (!enabled || myUserId <= 0 || roomId <= 0) return null
        return try {
            val key = ensureRoomKey(roomId, memberIds) ?: return null
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            MediaCipher(
                ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP),
                cipherBytes = cipher.doFinal(plain),
                wraps = null,
                v = 2,
            )
        } catch (e: Exception) {
            Log.w(TAG, "room media encrypt failed", e)
            null
        }
    }

    suspend fun decryptRoomMediaBytes(cipherBytes: ByteArray, ivB64: String, roomId: Int): ByteArray? {
        return try {
            // The user check happens inside ensureRoomKey, which returns null when there is no
            // user, so this also returns null.
            val key = ensureRoomKey(roomId) ?: return null
            val iv = Base64.decode(ivB64, Base64.DEFAULT)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            cipher.doFinal(cipherBytes)
        } catch (e: Exception) {
            Log.w(TAG, "room media decrypt failed", e)
            null
        }
    }

    suspend fun prepareRoomMediaUpload(
        plain: ByteArray,
        roomId: Int,
        memberIds: List<Int>,
        baseMeta: JSONObject,
    ): Pair<ByteArray, JSONObject>? {
        val cipher = encryptRoomMediaBytes(plain, roomId, memberIds) ?: return null
        // No "w" is added, because room media relies on the room key, which is distributed
        // separately through publishRoomWraps.
        val meta = JSONObject(baseMeta.toString())
            .put("enc", true)
            .put("v", 2)
            .put("iv", cipher.ivB64)
        return cipher.cipherBytes to meta
    }

    // ── مفتاح الغرفة (يُلَفّ لكل جهاز) ─────────

    /**
     * يجلب/يثبت مفتاح الغرفة للجهاز الحالي.
     * إن لم يُطلب مفتاح محدد (`keyVersion`)، يقبل أي مفتاح متاح لهذا الجهاز.
     */
    suspend fun ensureRoomKey(
        roomId: Int,
        memberIds: List<Int> = emptyList(),
        forceRefresh: Boolean = false,
        keyVersion: Int? = null,
    ): ByteArray? {
        if (myUserId <= 0) return null
        // A pending version from handleRoomRekey takes precedence over the caller's keyVersion.
        // Any required version skips the memory cache below.
        val requiredVersion = roomPendingVersion[roomId] ?: keyVersion
        roomKeyCache[roomId]?.takeIf { !forceRefresh && requiredVersion == null }?.let {
            // Every cache hit also calls refreshRoomMissingWraps, which is a network round trip
            // while encryption is enabled.
            if (enabled) refreshRoomMissingWraps(roomId)
            return it
        }
        if (!forceRefresh) {
            loadPersistedRoomKey(roomId, requiredVersion)?.let {
                roomKeyCache[roomId] = it
                if (enabled) refreshRoomMissingWraps(roomId)
                return it
            }
        }
        try {
            val state = api.fetchRoomE2ee(roomId)
            val wrapped = state.wrappedKey
            if (!wrapped.isNullOrBlank()) {
                val raw = unwrapRoomKey(wrapped)
                // The server's key is accepted only at or above the required version. For example,
                // if version 3 is required and the server has 2, this branch is skipped.
                if (requiredVersion == null || state.keyVersion >= requiredVersion) {
                    roomPendingVersion.remove(roomId)
                    cacheRoomKey(roomId, raw, state.keyVersion)
                    // يلفّ المفتاح للأعضاء الذين تنقصهم لفّة.
                    val missing = state.missingMemberIds
                    if (missing.isNotEmpty() && enabled) {
                        try {
                            publishRoomWraps(roomId, raw, missing, state.keyVersion)
                        } catch (_: Exception) {}
                    }
                    return raw
                }
            }
            // The server holds a key, but no wrap opened for this device and no version is
            // required. The method returns null instead of generating a second key.
            if (state.hasAnyKey && requiredVersion == null) return null
            if (!enabled) return null
            val raw = ByteArray(32).also { SecureRandom().nextBytes(it) }
            // Publishes to the caller's members, this user and the server's missing members,
            // without duplicates or non-positive ids. For example, [3,4], me 7 and missing [4,9]
            // give [3,4,7,9].
            val publishIds = (memberIds + myUserId + state.missingMemberIds).filter { it > 0 }.distinct()
            // For example, required 3 with server 2 gives 3. No requirement with server 0 gives 1.
            val version = maxOf(1, requiredVersion ?: 1, state.keyVersion)
            val result = publishRoomWraps(roomId, raw, publishIds, version)
            // If the publish reports an error, the new key is discarded and not cached, so the
            // next call tries again.
            if (!result.error.isNullOrBlank()) return null
            roomPendingVersion.remove(roomId)
            cacheRoomKey(roomId, raw, version)
            return raw
        } catch (e: Exception) {
            // Network errors, unwrap failures and other exceptions all end in a null return.
            Log.w(TAG, "ensureRoomKey failed", e)
        }
        return null
    }

    /**
     * Writes both in-memory caches, clamps the version to at least 1, marks the room as known and
     * commits the key to prefs synchronously.
     */
    private fun cacheRoomKey(roomId: Int, raw: ByteArray, serverVersion: Int) {
        roomKeyCache[roomId] = raw
        roomKeyRawCache[roomId] = raw
        roomKeyVersion[roomId] = maxOf(1, serverVersion)
        knownRoomIds.add(roomId)
        persistRoomKey(roomId, raw, roomKeyVersion[roomId] ?: serverVersion)
    }

    /** يُبطل مفتاح الغرفة ويطلب نسخة المفتاح الجديدة عند إعادة التدوير. */
    fun handleRoomRekey(roomId: Int, keyVersion: Int) {
        if (roomId <= 0) return
        // The invalidate runs first, then the pending version is set, so the next ensureRoomKey
        // bypasses memory and needs at least this version. For example, rekey version 0 is stored
        // as 1.
        invalidateRoom(roomId)
        roomPendingVersion[roomId] = maxOf(1, keyVersion)
    }

    /**
     * Builds a room-key wrap for every device of every distinct positive user and sends them in
     * one put. A user whose fetch or wraps all fail is left out.
     */
    private suspend fun publishRoomWraps(
        roomId: Int,
        roomKeyRaw: ByteArray,
        memberIds: List<Int>,
        keyVersion: Int,
    ): ApiClient.RoomE2eePutResult {
        val members = JSONArray()
        for (uid in memberIds.distinct()) {
            if (uid < 1) continue
            try {
                val peer = fetchPeer(uid)
                // When the server lists no devices, the user's primary key is used under the
                // device id "legacy".
                val devices = peer.devices.ifEmpty {
                    peer.publicKeyB64?.let { listOf(DevicePub("legacy", it)) }.orEmpty()
                }
                if (devices.isEmpty()) continue
                val wrapArr = JSONArray()
                for (d in devices) {
                    try {
                        val wrap = wrapKeyWithInfo(roomKeyRaw, d.publicKeyB64, ROOM_WRAP_INFO)
                        wrapArr.put(
                            JSONObject()
                                .put("d", d.deviceId)
                                .put("eph", wrap.getString("eph"))
                                .put("iv", wrap.getString("iv"))
                                .put("ct", wrap.getString("ct")),
                        )
                    } catch (_: Exception) {}
                }
                if (wrapArr.length() == 0) continue
                // جهاز واحد → كائن wrap واحد؛ أكثر من جهاز → JSON array.
                val wrappedKey = if (wrapArr.length() == 1) {
                    val w = wrapArr.getJSONObject(0)
                    JSONObject()
                        .put("v", 1)
                        .put("eph", w.getString("eph"))
                        .put("iv", w.getString("iv"))
                        .put("ct", w.getString("ct"))
                        .toString()
                } else {
                    wrapArr.toString()
                }
                members.put(JSONObject().put("userId", uid).put("wrappedKey", wrappedKey))
            } catch (_: Exception) {}
        }
        // If no member got a wrap, an error result is returned without calling the server.
        // ensureRoomKey treats that as failure.
        if (members.length() == 0) return ApiClient.RoomE2eePutResult(0, "no wraps")
        return api.putRoomE2eeWraps(roomId, keyVersion, members)
    }

    private fun unwrapRoomKey(wrappedKeyJson: String): ByteArray {
        // JSONObject fails on array text, so a null here means the value is a wrap array, handled
        // below.
        val legacy: JSONObject? = try {
            JSONObject(wrappedKeyJson)
        } catch (_: Exception) {
            null
        }
        if (legacy != null && legacy.has("eph")) {
            return unwrapKeyWithInfo(legacy, ROOM_WRAP_INFO)
        }
        val arr = JSONArray(wrappedKeyJson)
        val myDid = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // This device's wrap is moved to the front. The others are still tried in order, since
            // a wrap listed under another id, such as "legacy", may open with this key.
            if (item.optString("d") == myDid) ordered.add(0, item) else ordered.add(item)
        }
        var lastErr: Exception? = null
        for (item in ordered) {
            try {
                return unwrapKeyWithInfo(item, ROOM_WRAP_INFO)
            } catch (e: Exception) {
                lastErr = e
            }
        }
        // Rethrows the last unwrap error. An array with no objects throws IllegalStateException
        // instead.
        throw lastErr ?: IllegalStateException("room unwrap failed")
    }

    /**
     * Uses a fresh ephemeral P-256 pair for every wrap. The AES key is SHA-256 of the padded
     * shared secret followed by the info bytes, and the IV is a random 12 bytes. Wrapping a
     * 32-byte key gives 48 bytes of ct, because the 16-byte GCM tag is appended.
     */
    private fun wrapKeyWithInfo(msgKey: ByteArray, recipientPublicB64: String, info: String): JSONObject {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"))
        val ephKp = kpg.generateKeyPair()
        val recipientPub = decodeUncompressed(Base64.decode(recipientPublicB64, Base64.DEFAULT))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(ephKp.private)
        ka.doPhase(recipientPub, true)
        val shared = padShared(ka.generateSecret())
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        val keyMaterial = shared + infoBytes
        val aesKey = MessageDigest.getInstance("SHA-256").digest(keyMaterial)
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(msgKey)
        // The ephemeral public point travels as standard base64 of the 65-byte uncompressed form.
        // The recipient needs it to recompute the same shared secret.
        val ephPub = encodeUncompressed(ephKp.public as ECPublicKey)
        return JSONObject()
            .put("eph", Base64.encodeToString(ephPub, Base64.NO_WRAP))
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
    }

    /**
     * Mirrors wrapKeyWithInfo using this device's stored private key. A wrap made for another key
     * fails the GCM tag check and throws.
     */
    private fun unwrapKeyWithInfo(wrap: JSONObject, info: String): ByteArray {
        val ephPub = decodeUncompressed(Base64.decode(wrap.getString("eph"), Base64.DEFAULT))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(loadPrivateKey())
        ka.doPhase(ephPub, true)
        val shared = padShared(ka.generateSecret())
        val infoBytes = info.toByteArray(Charsets.UTF_8)
        val keyMaterial = shared + infoBytes
        val aesKey = MessageDigest.getInstance("SHA-256").digest(keyMaterial)
        val iv = Base64.decode(wrap.getString("iv"), Base64.DEFAULT)
        val ct = Base64.decode(wrap.getString("ct"), Base64.DEFAULT)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesKey, "AES"), GCMParameterSpec(128, iv))
        val raw = cipher.doFinal(ct)
        // Only 32-byte keys are accepted, so a wrap of anything else throws even after it decrypts
        // correctly.
        require(raw.size == 32) { "bad key len" }
        return raw
    }

    private fun wrapKeyForDevice(msgKey: ByteArray, recipientPublicB64: String): JSONObject =
        wrapKeyWithInfo(msgKey, recipientPublicB64, DEVICE_WRAP_INFO)

    private fun unwrapKeyForMe(wrap: JSONObject): ByteArray =
        unwrapKeyWithInfo(wrap, DEVICE_WRAP_INFO)

    private suspend fun sealWithMsgKey(plain: ByteArray, peerUserId: Int): JSONObject? {
        val devices = collectDevices(peerUserId)
        // An empty device list means the peer has encryption turned off. The caller then sends the
        // message unencrypted.
        if (devices.isEmpty()) return null
        // Each message gets a new key and IV, so no key–IV pair is ever reused across messages.
        val msgKey = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(plain)
        val wraps = JSONArray()
        for (d in devices) {
            try {
                val wrap = wrapKeyForDevice(msgKey, d.publicKeyB64)
                wraps.put(
                    JSONObject()
                        .put("d", d.deviceId)
                        .put("eph", wrap.getString("eph"))
                        .put("iv", wrap.getString("iv"))
                        .put("ct", wrap.getString("ct")),
                )
            } catch (e: Exception) {
                Log.w(TAG, "wrap skip ${d.deviceId}", e)
            }
        }
        // Returns null when every per-device wrap failed, since a message with no wrap could not
        // be opened by anyone.
        if (wraps.length() == 0) return null
        return JSONObject()
            .put("v", 3)
            .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
            .put("w", wraps)
    }

    /**
     * Tries this device's wrap first, then the rest. Whichever wrap both unwraps and authenticates
     * the body wins; a failure on either step moves on to the next wrap.
     */
    private fun openV3(payload: JSONObject): ByteArray {
        val wraps = payload.getJSONArray("w")
        val myDid = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until wraps.length()) {
            val item = wraps.optJSONObject(i) ?: continue
            if (item.optString("d") == myDid) ordered.add(0, item) else ordered.add(item)
        }
        var lastErr: Exception? = null
        for (w in ordered) {
            try {
                val msgKey = unwrapKeyForMe(w)
                val iv = Base64.decode(payload.getString("iv"), Base64.DEFAULT)
                val ct = Base64.decode(payload.getString("ct"), Base64.DEFAULT)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(msgKey, "AES"), GCMParameterSpec(128, iv))
                return cipher.doFinal(ct)
            } catch (e: Exception) {
                lastErr = e
            }
        }
        // Throws the last error, or IllegalStateException when "w" holds no objects. decryptText
        // turns either into FAIL.
        throw lastErr ?: IllegalStateException("unwrap failed")
    }

    /**
     * Same ordering as openV3, but it returns only the message key and gives null instead of
     * throwing when no wrap opens.
     */
    private fun unwrapMsgKey(payload: JSONObject): ByteArray? {
        val wraps = payload.optJSONArray("w") ?: return null
        val myDid = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until wraps.length()) {
            val item = wraps.optJSONObject(i) ?: continue
            if (item.optString("d") == myDid) ordered.add(0, item) else ordered.add(item)
        }
        for (w in ordered) {
            try {
                return unwrapKeyForMe(w)
            } catch (_: Exception) {}
        }
        return null
    }

    private suspend fun collectDevices(peerUserId: Int): List<DevicePub> {
        val list = mutableListOf<DevicePub>()
        val seen = linkedSetOf<String>()
        fun add(d: DevicePub) {
            // Devices are deduplicated by id plus key, so a device listed twice with different
            // keys gets a wrap for each key.
            val key = "${d.deviceId}|${d.publicKeyB64}"
            if (seen.add(key)) list.add(d)
        }
        // مفاتيح الشريك + أجهزتك الأخرى (نفس الحساب) + الجهاز الحالي.
        val peer = fetchPeer(peerUserId, forceRefresh = true)
        // An empty result makes sealWithMsgKey return null, so the caller falls back to plaintext.
        if (!peer.e2eeEnabled) return emptyList()
        // No keys from the peer (or a failed fetch) would seal the message for my devices alone.
        if (peer.devices.isEmpty()) error("No encryption keys for this contact")
        for (d in peer.devices) add(d)
        val mine = fetchPeer(myUserId, forceRefresh = true)
        for (d in mine.devices) add(d)
        // This device's own key is added even when the server's list lacks it, so the sender can
        // always read its own message.
        val myPub = synchronized(lock) { prefs.getString(KEY_PUB, null) }
        val myDid = myDeviceId.ifBlank { loadOrCreateDeviceId() }
        if (!myPub.isNullOrBlank()) {
            add(DevicePub(myDid, myPub))
        }
        return list
    }

    /** يحذف مفتاح النظير من الكاش ليُعاد جلبه. */
    fun invalidatePeer(peerId: Int) {
        synchronized(lock) {
            peerCache.remove(peerId)
        }
    }

    /**
     * Entries with no keys expire after 15 s, and entries with keys after 60 s. For example, an
     * empty entry aged 20 s is stale, while a keyed one aged 20 s is still fresh.
     */
    private fun peerCacheFresh(entry: CachedPeerKey?, forceRefresh: Boolean): Boolean {
        if (forceRefresh || entry == null) return false
        val age = System.currentTimeMillis() - entry.fetchedAtMs
        val peer = entry.peer
        if (peer.devices.isEmpty() && peer.publicKeyB64.isNullOrBlank()) {
            return age < NULL_PEER_TTL_MS
        }
        return age < PEER_KEY_TTL_MS
    }

    private suspend fun fetchPeer(peerUserId: Int, forceRefresh: Boolean = false): PeerKey {
        val entry = synchronized(lock) { peerCache[peerUserId] }
        if (peerCacheFresh(entry, forceRefresh)) {
            // peerCacheFresh returns false for a null entry, so entry is non-null whenever this
            // line runs.
            return entry!!.peer
        }
        val value = try {
            val resp = api.fetchE2eePeerKey(peerUserId)
            val devices = resp.devices.map { DevicePub(it.deviceId, it.publicKey) }
            // The primary key is the response's own key when present, and otherwise the first
            // device's key. Legacy decrypts and room "legacy" wraps use it.
            val primary = resp.publicKey ?: devices.firstOrNull()?.publicKeyB64
            PeerKey(
                publicKeyB64 = primary,
                devices = if (devices.isNotEmpty()) devices else resp.publicKey?.let { listOf(DevicePub("legacy", it)) }.orEmpty(),
                e2eeEnabled = resp.e2eeEnabled,
            )
        } catch (e: Exception) {
            Log.w(TAG, "fetch peer key failed", e)
            // خطأ مؤقت — يُخزَّن مفتاح فارغ لمدة NULL_PEER_TTL_MS فقط.
            PeerKey(null, emptyList(), e2eeEnabled = true)
        }
        // Failed fetches are cached as well. Their empty PeerKey lasts the short TTL, so repeated
        // calls do not hit the network every time.
        synchronized(lock) { peerCache[peerUserId] = CachedPeerKey(value, System.currentTimeMillis()) }
        return value
    }

    private fun loadOrCreatePublicB64(): String? {
        val existingPub = prefs.getString(KEY_PUB, null)
        val existingPriv = prefs.getString(KEY_PRIV, null)
        // Both halves must already be stored to reuse the pair. If either is missing, a new pair
        // is generated and overwrites both.
        if (!existingPub.isNullOrBlank() && !existingPriv.isNullOrBlank()) return existingPub
        return try {
            val kpg = KeyPairGenerator.getInstance("EC")
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            val kp = kpg.generateKeyPair()
            val pub = encodeUncompressed(kp.public as ECPublicKey)
            val publicB64 = Base64.encodeToString(pub, Base64.NO_WRAP)
            // The public key is stored as standard base64 of the 65-byte point, and the private
            // key as standard base64 of its PKCS#8 encoding.
            val privB64 = Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP)
            prefs.edit()
                .putString(KEY_PUB, publicB64)
                .putString(KEY_PRIV, privB64)
                .apply()
            publicB64
        } catch (e: Exception) {
            Log.e(TAG, "keygen failed", e)
            null
        }
    }

    private fun loadPrivateKey(): PrivateKey {
        // Throws IllegalStateException when no key is stored. Every caller runs inside a try that
        // catches it.
        val privB64 = prefs.getString(KEY_PRIV, null) ?: error("no priv")
        val pkcs8 = Base64.decode(privB64, Base64.DEFAULT)
        val kf = KeyFactory.getInstance("EC")
        return kf.generatePrivate(PKCS8EncodedKeySpec(pkcs8))
    }

    /**
     * Builds the fixed pair key used for pre-v3 payloads: SHA-256 of the shared secret followed by
     * "INFO:lo:hi". Users 9 and 5 both hash "…:5:9".
     */
    private fun deriveAesKey(peerPublicB64: String, peerUserId: Int): ByteArray {
        val peerPub = decodeUncompressed(Base64.decode(peerPublicB64, Base64.DEFAULT))
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(loadPrivateKey())
        ka.doPhase(peerPub, true)
        val shared = padShared(ka.generateSecret())
        val lo = minOf(myUserId, peerUserId)
        val hi = maxOf(myUserId, peerUserId)
        val infoBytes = "$INFO:$lo:$hi".toByteArray(Charsets.UTF_8)
        val keyMaterial = shared + infoBytes
        return MessageDigest.getInstance("SHA-256").digest(keyMaterial)
    }

    private data class DevicePub(val deviceId: String, val publicKeyB64: String)

    private data class CachedPeerKey(
        val peer: PeerKey,
        val fetchedAtMs: Long,
    )

    /**
     * publicKeyB64 is the primary key used by the legacy paths, devices drives the per-device
     * wraps, and e2eeEnabled mirrors the server's answer.
     */
    private data class PeerKey(
        val publicKeyB64: String?,
        val devices: List<DevicePub>,
        val e2eeEnabled: Boolean,
    )

    /**
     * Includes myUserId, so room-key storage always belongs to the user set by ensureReady.
     */
    private fun roomKeyPrefsPrefix() = "$KEY_ROOM_PREFIX$myUserId:"
    private fun roomKeyPrefsKey(roomId: Int) = roomKeyPrefsPrefix() + roomId

    private fun persistRoomKey(roomId: Int, raw: ByteArray, version: Int) {
        // The key is only written when there is a user, a positive room id and exactly 32 bytes.
        // commit writes synchronously, so the key is on disk when the call returns.
        if (myUserId <= 0 || roomId <= 0 || raw.size != 32) return
        try {
            val meta = JSONObject()
                .put("v", maxOf(1, version))
                .put("k", Base64.encodeToString(raw, Base64.NO_WRAP))
            prefs.edit().putString(roomKeyPrefsKey(roomId), meta.toString()).commit()
        } catch (e: Exception) {
            Log.w(TAG, "persist room key failed", e)
        }
    }

    /**
     * Also fills roomKeyRawCache, roomKeyVersion and knownRoomIds, but not roomKeyCache;
     * ensureRoomKey fills that. For example, if v2 is stored and 3 is required, it returns null.
     */
    private fun loadPersistedRoomKey(roomId: Int, requiredVersion: Int? = null): ByteArray? {
        if (myUserId <= 0 || roomId <= 0) return null
        return try {
            val stored = prefs.getString(roomKeyPrefsKey(roomId), null) ?: return null
            val meta = JSONObject(stored)
            val version = maxOf(1, meta.optInt("v", 1))
            if (requiredVersion != null && version < requiredVersion) return null
            val raw = Base64.decode(meta.getString("k"), Base64.DEFAULT)
            if (raw.size != 32) return null
            roomKeyRawCache[roomId] = raw
            roomKeyVersion[roomId] = version
            knownRoomIds.add(roomId)
            raw
        } catch (e: Exception) {
            Log.w(TAG, "load persisted room key failed", e)
            null
        }
    }

    private fun deletePersistedRoomKey(roomId: Int) {
        if (myUserId <= 0 || roomId <= 0) return
        try {
            prefs.edit().remove(roomKeyPrefsKey(roomId)).commit()
        } catch (e: Exception) {
            Log.w(TAG, "delete persisted room key failed", e)
        }
    }

    /** مسح مفاتيح الغرف المحفوظة محلياً للمستخدم الحالي. */
    fun clearPersistedRoomKeys() {
        if (myUserId <= 0) return
        try {
            // The trailing colon keeps user 7's prefix "room_key_v1_7:" from matching user 70's
            // keys. In-memory room caches are left untouched.
            val prefix = roomKeyPrefsPrefix()
            val keysToRemove = prefs.all.keys.filter { it.startsWith(prefix) }
            if (keysToRemove.isEmpty()) return
            val editor = prefs.edit()
            for (k in keysToRemove) editor.remove(k)
            editor.commit()
        } catch (e: Exception) {
            Log.w(TAG, "clear room keys failed", e)
        }
    }

    /** يضمن أن كل جهاز للمستخدم لديه ملفّ مفتاح لكل غرفة يعضوها. */
    suspend fun shareRoomKeysWithSiblingDevices(
        roomIds: Collection<Int> = emptyList(),
        memberIdsByRoom: Map<Int, List<Int>> = emptyMap(),
    ) {
        if (!enabled || myUserId <= 0) return
        // Targets every room this session has cached or loaded a key for, plus the rooms the
        // caller passes in.
        val targets = (knownRoomIds + roomIds)
            .filter { it > 0 }
            .distinct()
        for (roomId in targets) {
            var key = roomKeyRawCache[roomId]
            if (key == null) {
                try {
                    // With no raw key, a forced fetch or generation runs. The raw cache is read
                    // again afterwards, because ensureRoomKey stores the key there.
                    ensureRoomKey(roomId, memberIdsByRoom[roomId].orEmpty(), forceRefresh = true) ?: continue
                } catch (_: Exception) {
                    continue
                }
                key = roomKeyRawCache[roomId] ?: continue
            }
            try {
                // Wrapping for this user covers all of this account's devices. Listed members are
                // re-wrapped too, at the cached version or 1.
                val members = (listOf(myUserId) + memberIdsByRoom[roomId].orEmpty()).distinct()
                publishRoomWraps(roomId, key, members, roomKeyVersion[roomId] ?: 1)
            } catch (_: Exception) {}
        }
    }

    suspend fun distributeRoomKeyToMembers(roomId: Int, memberIds: List<Int> = emptyList()) {
        if (!enabled || roomId <= 0) return
        // With no raw key, ensureRoomKey fetches or creates one and publishes the needed wraps
        // itself, so nothing more is done here.
        val key = roomKeyRawCache[roomId] ?: run {
            ensureRoomKey(roomId, memberIds, forceRefresh = true)
            return
        }
        try {
            // An explicit member list is wrapped directly. Without one, only the members the
            // server reports as missing get wraps.
            if (memberIds.isNotEmpty()) {
                publishRoomWraps(roomId, key, memberIds, roomKeyVersion[roomId] ?: 1)
            } else {
                refreshRoomMissingWraps(roomId)
            }
        } catch (_: Exception) { }
    }

    /** يُصلح الأجهزة الناقصة في غرفة موجودة (بعد إضافة عضو/جهاز جديد). */
    private suspend fun refreshRoomMissingWraps(roomId: Int) {
        val key = roomKeyRawCache[roomId] ?: return
        try {
            val state = api.fetchRoomE2ee(roomId)
            if (state.missingMemberIds.isEmpty()) return
            // Uses the server's version when it is positive, and otherwise the locally cached
            // version or 1. All errors are ignored.
            val version = state.keyVersion.takeIf { it > 0 } ?: (roomKeyVersion[roomId] ?: 1)
            publishRoomWraps(roomId, key, state.missingMemberIds, version)
        } catch (_: Exception) { }
    }

    /** يُفرّغ كاش مفتاح الغرفة في الذاكرة ويحذف نسخته المحفوظة محلياً. */
    fun invalidateRoom(roomId: Int) {
        // roomPendingVersion is not cleared here, so a rekey's required version still applies to
        // the next ensureRoomKey.
        roomKeyCache.remove(roomId)
        roomKeyRawCache.remove(roomId)
        roomKeyVersion.remove(roomId)
        deletePersistedRoomKey(roomId)
    }
}
