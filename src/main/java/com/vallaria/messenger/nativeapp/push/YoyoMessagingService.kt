/*
 * Turns incoming FCM data pushes into system notifications through YoyoNotificationHelper,
 * choosing the handling by the "type" key. Direct messages and buzzes are also written to the
 * local database, and the contact's last message and unread count are updated there. Work that
 * touches the database or decryption runs on one shared IO coroutine scope, while call and
 * join-request pushes are handled directly in onMessageReceived. Notification text comes from
 * resolveMessageBody, which tries media labels first, then decryption, then the plain body, and
 * last a preview of the stored row. A push with a blank or unknown type goes to a generic path,
 * which shows a notification only when a title or a body exists.
 */
package com.vallaria.messenger.nativeapp.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.vallaria.messenger.nativeapp.YoyoApp
import com.vallaria.messenger.nativeapp.data.db.MessageEntity
import com.vallaria.messenger.nativeapp.data.db.toChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class YoyoMessagingService : FirebaseMessagingService() {
  /**
   * SupervisorJob keeps one failed launch from cancelling the scope, so later pushes still get
   * handled; IO suits the blocking DAO and key work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  override fun onMessageReceived(message: RemoteMessage) {
    val data = message.data
    // A missing type becomes an empty string, which matches no branch and reaches the generic path
    // after the when block.
    val type = data["type"].orEmpty()
    when (type) {
      "room_message" -> {
        scope.launch {
          // The sender is read from peerId before fromId; if neither parses, 0 is still passed on
          // to the helper.
          val fromId = data["peerId"]?.toIntOrNull()
            ?: data["fromId"]?.toIntOrNull()
            ?: 0
          // Zero or negative ids become null, so the helper gets "absent" instead of an invalid
          // id.
          val messageId = data["messageId"]?.toIntOrNull()?.takeIf { it > 0 }
          val roomId = data["roomId"]?.toIntOrNull()?.takeIf { it > 0 }
          // Title order is an explicit title, then "sender · room" built from whichever names
          // exist, then the notification payload's title, then the app name. Room messages are not
          // stored here.
          val title = data["title"]
            ?: listOfNotNull(
              data["fromName"],
              data["roomName"],
            ).joinToString(" · ").takeIf { it.isNotBlank() }
            ?: message.notification?.title
            ?: "YOYO Messenger"
          val body = resolveMessageBody(data, message.notification?.body)
          YoyoNotificationHelper.showMessage(
            this@YoyoMessagingService,
            peerId = fromId,
            title = title,
            body = body,
            messageId = messageId,
            roomId = roomId,
          )
        }
        // Each handled type returns so that the generic path below does not show a second
        // notification.
        return
      }
      "room_join_request" -> {
        // A join request reuses the message notification with no messageId, and the body falls
        // back to a sentence built from fromName and roomName.
        val fromId = data["fromId"]?.toIntOrNull() ?: 0
        val roomId = data["roomId"]?.toIntOrNull()?.takeIf { it > 0 }
        val fromName = data["fromName"] ?: "Someone"
        val roomName = data["roomName"] ?: "Room"
        val title = data["title"] ?: message.notification?.title ?: "Join request"
        val body = data["body"]
          ?: message.notification?.body
          ?: "$fromName requested to join $roomName"
        YoyoNotificationHelper.showMessage(
          this,
          peerId = fromId,
          title = title,
          body = body,
          messageId = null,
          roomId = roomId,
        )
        return
      }
      "buzz" -> {
        scope.launch {
          val fromId = data["peerId"]?.toIntOrNull()
            ?: data["fromId"]?.toIntOrNull()
            ?: 0
          // A buzz without a positive sender is dropped, so no row is stored and no notification
          // is shown.
          if (fromId <= 0) return@launch
          val fromName = data["fromName"] ?: "Someone"
          // The buzzId also keys the stored row, so a buzz pushed twice with the same id is stored
          // once. A generated id without createdAt uses the current time, so each such push gets
          // its own id.
          val buzzId = data["buzzId"]?.takeIf { it.isNotBlank() }
            ?: "buzz-${fromId}-${data["createdAt"] ?: System.currentTimeMillis()}"
          val body = "$fromName buzzed you / $fromName عملك Buzz"
          persistFcmBuzz(data, fromId, fromName, buzzId)
          YoyoNotificationHelper.showBuzz(
            this@YoyoMessagingService,
            peerId = fromId,
            fromName = fromName,
            body = body,
            buzzId = buzzId,
          )
        }
        return
      }
      "call" -> {
        // The caller id is read from peerId, then callerId, then fromId, and the push is ignored
        // if none parses. Any callType other than "video" (case ignored) counts as audio.
        val callerId = (data["peerId"] ?: data["callerId"] ?: data["fromId"])?.toIntOrNull() ?: return
        val callerName = data["fromName"] ?: data["callerName"] ?: "Someone"
        val callerYahoo = data["fromYahooId"] ?: data["callerYahooId"] ?: ""
        val isVideo = (data["callType"] ?: "audio").equals("video", ignoreCase = true)
        YoyoNotificationHelper.showIncomingCall(
          this,
          callerId,
          callerName,
          isVideo,
          callerYahoo,
        )
        return
      }
      "call_end", "call_cancelled" -> {
        // Dismisses the incoming-call notification for that caller; fromId is not read on this
        // path.
        val callerId = (data["peerId"] ?: data["callerId"])?.toIntOrNull() ?: return
        YoyoNotificationHelper.cancelCall(this, callerId)
        return
      }
      "message" -> {
        scope.launch {
          val fromId = data["peerId"]?.toIntOrNull()
            ?: data["fromId"]?.toIntOrNull()
            ?: 0
          val messageId = data["messageId"]?.toIntOrNull()?.takeIf { it > 0 }
          val roomId = data["roomId"]?.toIntOrNull()?.takeIf { it > 0 }
          // Stores the row before resolving the body, so previewFromLocalDb can read it when the
          // push carries no usable text.
          persistFcmMessage(data)
          val title = data["title"]
            ?: data["fromName"]
            ?: message.notification?.title
            ?: "YOYO Messenger"
          val body = resolveMessageBody(data, message.notification?.body)
          YoyoNotificationHelper.showMessage(
            this@YoyoMessagingService,
            peerId = fromId,
            title = title,
            body = body,
            messageId = messageId,
            roomId = roomId,
          )
        }
        return
      }
    }

    // Here the notification payload wins over the data keys, which is the reverse of the typed
    // branches, and at least one of title and body must be non-blank.
    val titleFallback = message.notification?.title ?: data["title"]
    val rawBodyFallback = message.notification?.body ?: data["body"]
    if (titleFallback.isNullOrBlank() && rawBodyFallback.isNullOrBlank()) return
    val fallbackFromId = data["peerId"]?.toIntOrNull()
      ?: data["fromId"]?.toIntOrNull()
      ?: 0
    val fallbackMessageId = data["messageId"]?.toIntOrNull()?.takeIf { it > 0 }
    val fallbackRoomId = data["roomId"]?.toIntOrNull()?.takeIf { it > 0 }
    // Only blank-type or "message" pushes are stored; persisted is that launch's Job, or null when
    // nothing is stored.
    val persisted = if (type.isBlank() || type == "message") {
      scope.launch { persistFcmMessage(data) }
    } else null
    scope.launch {
      // The body is resolved after storing, so the local-DB preview fallback can find the row.
      persisted?.join()
      val body = resolveMessageBody(data, rawBodyFallback)
      YoyoNotificationHelper.showMessage(
        this@YoyoMessagingService,
        peerId = fallbackFromId,
        title = titleFallback,
        body = body,
        messageId = fallbackMessageId,
        roomId = fallbackRoomId,
      )
    }
  }

  /** Store a 1-to-1 FCM message in the local DB and update the contact's last message and unread count. */
  private suspend fun persistFcmMessage(data: Map<String, String>) {
    // Needs a positive messageId and a positive sender, and skips any push with roomId > 0, so
    // only 1-to-1 rows are written.
    val messageId = data["messageId"]?.toIntOrNull()?.takeIf { it > 0 } ?: return
    val fromId = data["peerId"]?.toIntOrNull() ?: data["fromId"]?.toIntOrNull() ?: return
    if (fromId <= 0) return
    val roomId = data["roomId"]?.toIntOrNull() ?: 0
    if (roomId > 0) return
    try {
      val app = YoyoApp.instance
      val dao = app.db.messageDao()
      // An existing row returns early, so the unread count is not bumped again for the same
      // message.
      if (dao.getById(messageId) != null) return
      val me = app.session.loadUser() ?: return
      val myId = me.id
      val msgType = (data["msgType"] ?: "text").lowercase().ifBlank { "text" }
      // Text with an empty body is not stored, but media types are stored even when their body is
      // empty.
      val ciphertext = data["ciphertext"]
        ?: data["body"]
        ?: ""
      if (ciphertext.isBlank() && msgType == "text") return
      // Without a positive toId, the message is addressed to the logged-in user.
      val toId = data["toId"]?.toIntOrNull()?.takeIf { it > 0 } ?: myId
      val entity = MessageEntity(
        id = messageId,
        peerId = fromId,
        fromId = fromId,
        toId = toId,
        type = msgType,
        body = ciphertext,
        fromName = data["fromName"],
        createdAt = data["createdAt"],
        deliveryStatus = "delivered",
      )
      // A result of -1 is taken as "not inserted", and the contact is then left unchanged.
      if (dao.insertIgnore(entity) == -1L) return
      // Builds the chat-list preview. Media types get fixed labels and call logs use their parsed
      // preview. A YOYOE1: body is decrypted and kept only if the result is usable. Other text is
      // cut to 120 characters.
      val preview = when (msgType) {
        "voice", "audio" -> "🎤 Voice message"
        "image" -> "📷 Photo"
        "file" -> "📎 File"
        "call", "call_log", "calllog" -> com.vallaria.messenger.nativeapp.data.CallLogMeta.fromJsonBody(ciphertext)
          ?.notificationPreview() ?: "📞 Call"
        "contact" -> "👤 Contact"
        "location" -> "📍 Location"
        else -> when {
          ciphertext.startsWith("YOYOE1:") -> {
            val plain = decryptCipherForNotification(ciphertext, fromId)
            if (!plain.isNullOrBlank()
              && plain != "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
              && plain != "🔒 Encrypted message / رسالة مشفرة"
              && !plain.startsWith("YOYOE1:")
            ) {
              plain.take(120)
            } else {
              "رسالة جديدة / New message"
            }
          }
          else -> ciphertext.take(120)
        }
      }
      // The last message and unread count change only after a fresh insert, so a repeated push
      // does not count twice. Any exception ends storage silently, and the caller still shows its
      // notification.
      app.db.contactDao().updateLastMessage(
        fromId,
        preview,
        data["createdAt"],
        messageId.toLong(),
      )
      app.db.contactDao().incrementUnread(fromId)
    } catch (_: Exception) {
    }
  }

  /** Store an FCM buzz in the local DB and update the contact's last message and unread count. */
  private suspend fun persistFcmBuzz(
    data: Map<String, String>,
    fromId: Int,
    fromName: String,
    buzzId: String,
  ) {
    try {
      val app = YoyoApp.instance
      val dao = app.db.messageDao()
      val me = app.session.loadUser() ?: return
      val myId = me.id
      // The row id is derived from buzzId alone, so the same buzzId always maps to the same row.
      val messageId = stableBuzzMessageId(buzzId)
      if (dao.getById(messageId) != null) return
      // Without createdAt, the current instant is used as an ISO-8601 string from
      // Instant.toString.
      val createdAt = data["createdAt"] ?: java.time.Instant.now().toString()
      val body = "$fromName buzzed you / $fromName عملك Buzz"
      val entity = MessageEntity(
        id = messageId,
        peerId = fromId,
        fromId = fromId,
        toId = myId,
        type = "buzz",
        body = body,
        fromName = fromName,
        createdAt = createdAt,
        deliveryStatus = "delivered",
      )
      if (dao.insertIgnore(entity) == -1L) return
      app.db.contactDao().updateLastMessage(fromId, body, createdAt, messageId.toLong())
      app.db.contactDao().incrementUnread(fromId)
    } catch (_: Exception) {
    }
  }

  private fun stableBuzzMessageId(buzzId: String): Int {
    // Masks the hash to 29 bits (0..536,870,911) and adds 1,500,000,000, which places ids in
    // 1,500,000,000..2,036,870,911.
    val hash = buzzId.hashCode() and 0x1fffffff
    return (1_500_000_000L + hash).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
  }

  private suspend fun resolveMessageBody(data: Map<String, String>, rawBody: String?): String {
    // msgType comes from the msgType key. When that is blank it comes from type: "message" and
    // "room_message" map to "text", and any other type is used as it is.
    val msgType = (data["msgType"] ?: "").lowercase().ifBlank {
      val dataType = (data["type"] ?: "text").lowercase()
      if (dataType == "message" || dataType == "room_message") "text" else dataType
    }
    when (msgType) {
      "sticker" -> return "🎨 Sticker / ملصق"
      "call_log", "call", "calllog" -> {
        val raw = data["body"] ?: rawBody
        com.vallaria.messenger.nativeapp.data.CallLogMeta.fromJsonBody(raw)?.notificationPreview()?.let { return it }
        return "📞 Call / مكالمة"
      }
      "file" -> {
        val raw = data["ciphertext"] ?: data["body"] ?: rawBody
        // A JSON file body counts as video by its mime prefix or by its file extension. For
        // example {"name":"clip.MOV"} gives the Video label and {"name":"a.pdf"} gives "📎 a.pdf".
        // A parse error falls through to the plain File label.
        if (!raw.isNullOrBlank() && raw.trimStart().startsWith("{")) {
          try {
            val o = JSONObject(raw)
            val mime = o.optString("mime").lowercase()
            val fname = o.optString("name").ifBlank { o.optString("url") }
            val isVid = mime.startsWith("video/") ||
              fname.lowercase().matches(Regex(".*\\.(mp4|mov|m4v|webm)$"))
            if (isVid) return "🎥 Video / فيديو"
            val name = o.optString("name")
            return "📎 ${name.ifBlank { "File" }}"
          } catch (_: Exception) {}
        }
        return "📎 File"
      }
      "album" -> return "📷 Album / ألبوم"
      "audio", "voice" -> return "🎤 Voice message / رسالة صوتية"
      "image" -> return "📷 Photo / صورة"
      "contact" -> {
        val raw = data["body"] ?: rawBody
        if (!raw.isNullOrBlank() && raw.trimStart().startsWith("{")) {
          try {
            val o = JSONObject(raw)
            // Uses displayName when it is present, otherwise yahooId.
            val name = o.optString("displayName").ifBlank { o.optString("yahooId") }
            if (name.isNotBlank()) return "👤 $name"
          } catch (_: Exception) {}
        }
        return "👤 Contact / جهة اتصال"
      }
      "location" -> return "📍 Location / موقع"
    }

    val fromId = data["peerId"]?.toIntOrNull()
      ?: data["fromId"]?.toIntOrNull()
      ?: 0
    val roomId = data["roomId"]?.toIntOrNull()?.takeIf { it > 0 }
    // Ciphertext is taken from the ciphertext key and then from body, but only when the value
    // starts with YOYOE1:; a positive roomId selects room decryption.
    val ciphertext = data["ciphertext"]
      ?.takeIf { it.startsWith("YOYOE1:") }
      ?: data["body"]?.takeIf { it.startsWith("YOYOE1:") }
    if (ciphertext != null) {
      val plain = decryptCipherForNotification(ciphertext, fromId, roomId)
      // A blank or placeholder result, or one that is still prefixed, gives the generic label;
      // otherwise the first 120 characters are returned.
      return if (!plain.isNullOrBlank()
        && plain != "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]"
        && plain != "🔒 Encrypted message / رسالة مشفرة"
        && !plain.startsWith("YOYOE1:")
      ) {
        plain.take(120)
      } else {
        "رسالة جديدة / New message"
      }
    }

    // Plain text comes from the data body and then the rawBody argument. JSON that holds callType
    // or outcome is first tried as a call log, and otherwise the text is cut to 120 characters.
    val fromData = data["body"] ?: rawBody
    if (!fromData.isNullOrBlank()
      && !fromData.startsWith("YOYOE1:")
      && fromData != "🔒 Encrypted message / رسالة مشفرة"
    ) {
      if (fromData.trimStart().startsWith("{") &&
        (fromData.contains("\"callType\"") || fromData.contains("\"outcome\""))
      ) {
        com.vallaria.messenger.nativeapp.data.CallLogMeta.fromJsonBody(fromData)?.notificationPreview()?.let { return it }
      }
      return fromData.take(120)
    }

    // As a last resort, the stored row is read, for 1-to-1 messages only; any miss gives the
    // generic label.
    val messageId = data["messageId"]?.toIntOrNull()?.takeIf { it > 0 }
    if (messageId != null && roomId == null) {
      val row = previewFromLocalDb(messageId, fromId)
      if (!row.isNullOrBlank()
        && !row.startsWith("YOYOE1:")
      ) {
        return row
      }
      return "رسالة جديدة / New message"
    }

    return "رسالة جديدة / New message"
  }

  /**
   * Returns null when no user is logged in, when a direct message has no positive sender, or when
   * anything throws. ensureReady runs before each decryption.
   */
  private suspend fun decryptCipherForNotification(cipher: String, fromId: Int, roomId: Int? = null): String? {
    return try {
      val app = YoyoApp.instance
      val me = app.session.loadUser() ?: return null
      app.e2ee.ensureReady(me.id)
      if (roomId != null && roomId > 0) {
        app.e2ee.decryptRoomText(cipher, roomId)
      } else {
        if (fromId <= 0) return null
        app.e2ee.decryptText(cipher, fromId)
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * Builds a label from the stored row's type flags. A plain body is cut to 120 characters. An
   * encrypted body is decrypted against fromId when that is positive, and otherwise against the
   * other party of the row. Returns null if the row is missing or anything throws.
   */
  private suspend fun previewFromLocalDb(messageId: Int, fromId: Int): String? {
    return try {
      val app = YoyoApp.instance
      val entity = app.db.messageDao().getById(messageId) ?: return null
      val cm = entity.toChatMessage()
      if (cm.isImage) return "📷 Photo / صورة"
      if (cm.isVoice) return "🎤 Voice message / رسالة صوتية"
      if (cm.isFile && cm.fileMeta()?.isVideo == true) return "🎥 Video / فيديو"
      if (cm.isFile) {
        val name = cm.fileMeta()?.name ?: "File"
        return "📎 $name"
      }
      if (cm.isCallLog) {
        cm.callLogMeta()?.notificationPreview()?.let { return it }
        return "📞 Call / مكالمة"
      }
      val raw = cm.body
      if (!raw.startsWith("YOYOE1:")) {
        // A blank result gives null, which makes the caller use the generic label.
        return raw.take(120).takeIf { it.isNotBlank() && !it.startsWith("YOYOE1:") }
      }
      val me = app.session.loadUser() ?: return null
      app.e2ee.ensureReady(me.id)
      val peerId = when {
        fromId > 0 -> fromId
        cm.fromId == me.id -> cm.toId
        else -> cm.fromId
      }
      val plain = app.e2ee.decryptText(raw, peerId)
      if (plain != "🔒 [encrypted — open on the device that sent it] / [مشفّرة — افتحها من الجهاز الذي أرسلها]" &&
        !plain.startsWith("YOYOE1:")
      ) {
        plain.take(120)
      } else {
        "رسالة جديدة / New message"
      }
    } catch (_: Exception) {
      null
    }
  }

  /**
   * The token is uploaded only while a session exists, and any failure is dropped by runCatching.
   */
  override fun onNewToken(token: String) {
    scope.launch {
      runCatching {
        if (YoyoApp.instance.session.hasSession()) {
          YoyoApp.instance.api.registerFcmToken(token)
        }
      }
    }
  }
}
