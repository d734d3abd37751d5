/*
 * Creates the notification channels and posts message, incoming-call and buzz notifications that
 * open MainActivity through PendingIntents. Each show method first calls ensureChannels, which
 * deletes two channel ids and then creates the calls, per-sound message and buzz channels.
 * Creating a channel id that already exists changes no sound settings. The message sound key comes
 * from AppPreferences through NotificationSoundCatalog, which picks both the channel id and
 * whether the notification is silenced. The tag and id passed to notify let a newer notification
 * for the same conversation replace the older one, and cancelCall removes a call by that same
 * pair.
 */
package com.vallaria.messenger.nativeapp.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.vallaria.messenger.nativeapp.MainActivity
import com.vallaria.messenger.nativeapp.R
import com.vallaria.messenger.nativeapp.data.AppPreferences

object YoyoNotificationHelper {
    /**
     * ensureChannels deletes the channel "yoyo_calls" on each run and creates this id in its
     * place.
     */
    const val CHANNEL_CALLS = "yoyo_calls_v2"
    /**
     * This id is only deleted. Messages post to the per-sound channel ids from
     * NotificationSoundCatalog.channelIdFor.
     */
    const val CHANNEL_MESSAGES = "yoyo_messages"
    const val CHANNEL_BUZZ = "yoyo_buzz"

    fun ensureChannels(context: Context, messageSoundKey: String? = null) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Failures are ignored so the channels below are still created.
        try {
            nm.deleteNotificationChannel("yoyo_calls")
        } catch (_: Exception) {
        }
        try {
            nm.deleteNotificationChannel(CHANNEL_MESSAGES)
        } catch (_: Exception) {
        }
        // Calls ring with the system default ringtone, not the notification sound.
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val calls = NotificationChannel(
            CHANNEL_CALLS,
            "Incoming calls",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "YOYO voice and video calls"
            enableVibration(true)
            // The times are in milliseconds, alternating off and on: no delay, vibrate 800, pause
            // 400, vibrate 800.
            vibrationPattern = longArrayOf(0, 800, 400, 800)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            setSound(ringtoneUri, audioAttrs)
            setBypassDnd(true)
        }
        nm.createNotificationChannel(calls)
        // An explicit key wins, otherwise the stored preference is used. Both go through
        // normalize, so null or unknown values give the default message channel.
        val msgKey = NotificationSoundCatalog.normalize(
            messageSoundKey ?: AppPreferences(context).notificationSound,
        )
        ensureMessageChannel(context, nm, msgKey)

        val buzzSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val buzz = NotificationChannel(CHANNEL_BUZZ, "Buzz alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "YOYO buzz alerts"
            enableVibration(true)
            // Starts at once, then 160 on, 90 off, 160 on, 90 off, 260 on. This is the same
            // pattern showBuzz passes to setVibrate.
            vibrationPattern = longArrayOf(0, 160, 90, 160, 90, 260)
            setSound(buzzSoundUri, audioAttrs)
        }
        nm.createNotificationChannel(buzz)
    }

    /**
     * Used when the sound setting changes: normalizes the key and builds that sound's channel if
     * it is missing. Nothing happens when the system service is unavailable.
     */
    fun ensureMessageChannel(context: Context, soundKey: String) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        ensureMessageChannel(context, nm, NotificationSoundCatalog.normalize(soundKey))
    }

    private fun ensureMessageChannel(context: Context, nm: NotificationManager, soundKey: String) {
        val channelId = NotificationSoundCatalog.channelIdFor(soundKey)
        // Returns early when the channel exists, since its sound cannot be changed afterwards. A
        // different sound therefore always gets a different id, not an update.
        if (nm.getNotificationChannel(channelId) != null) return
        val msgUri = NotificationSoundCatalog.soundUri(context, soundKey)
        val msgAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Compares against the constants directly, so the key must already be normalized, which
        // both callers do.
        val channelName = when (soundKey) {
            NotificationSoundCatalog.KEY_SILENT -> "Messages (Silent)"
            NotificationSoundCatalog.KEY_YOYO -> "Messages (YOYO Alert)"
            else -> "Messages"
        }
        val msg = NotificationChannel(
            channelId,
            channelName,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "YOYO chat messages"
            enableVibration(true)
            // The silent key gives a null Uri, and setSound(null, null) makes the channel
            // soundless instead of using the default notification sound.
            if (msgUri == null) {
                setSound(null, null)
            } else {
                setSound(msgUri, msgAttrs)
            }
        }
        nm.createNotificationChannel(msg)
    }

    fun showMessage(
        context: Context,
        peerId: Int,
        title: String?,
        body: String?,
        messageId: Int? = null,
        roomId: Int? = null,
    ) {
        // The preference is read once, so the channel that is created, the channel posted to and
        // the silencing below all use the same key.
        val soundKey = NotificationSoundCatalog.normalize(AppPreferences(context).notificationSound)
        ensureChannels(context, soundKey)
        val channelId = NotificationSoundCatalog.channelIdFor(soundKey)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_chat_peer_id", peerId)
            if (messageId != null && messageId > 0) putExtra("open_chat_message_id", messageId)
            if (roomId != null && roomId > 0) putExtra("open_chat_room_id", roomId)
            // Intents differing only in extras share one PendingIntent, so the target is in the data.
            data = Uri.parse("yoyo-chat://open/$peerId/${messageId ?: 0}/${roomId ?: 0}")
        }
        // Request codes are spread over ranges, but the ranges can meet (message 10001 and room 1
        // both give 30001); the data above keeps FLAG_UPDATE_CURRENT from overwriting another
        // target's extras. Example: peerId 7 with no message or room gives 10007.
        val requestCode = when {
            messageId != null && messageId > 0 -> 20_000 + messageId
            roomId != null && roomId > 0 -> 30_000 + roomId
            else -> 10_000 + peerId
        }
        val pending = PendingIntent.getActivity(
            context,
            requestCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // This Uri is only used to decide whether to silence the notification. The channel
        // supplies the actual sound.
        val soundUri = NotificationSoundCatalog.soundUri(context, soundKey)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_yoyo_notification)
            .setContentTitle(title ?: "YOYO Messenger")
            .setContentText(body ?: "")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setColor(Color.parseColor("#5c2d91"))
            .apply {
                if (soundUri == null) setSilent(true)
            }
            .build()
        // Room messages are grouped by room and others by peer, so a newer message replaces the
        // earlier one for that conversation, and messageId plays no part. For example, peer 7 with
        // no room gives tag yoyo-msg-7 and id 10007.
        val tag = when {
            roomId != null && roomId > 0 -> "yoyo-room-$roomId"
            else -> "yoyo-msg-$peerId"
        }
        val notifId = when {
            roomId != null && roomId > 0 -> 30_000 + roomId
            else -> 10_000 + peerId
        }
        NotificationManagerCompat.from(context).notify(tag, notifId, notification)
    }

    fun showIncomingCall(
        context: Context,
        peerId: Int,
        fromName: String,
        isVideo: Boolean,
        fromYahooId: String = "",
    ) {
        // No key is passed, so the message channel follows the stored sound preference.
        ensureChannels(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            action = "com.vallaria.messenger.nativeapp.INCOMING_CALL"
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("incoming_call", true)
            putExtra("call_peer_id", peerId)
            putExtra("call_from_name", fromName)
            putExtra("call_is_video", isVideo)
            putExtra("call_from_yahoo_id", fromYahooId)
        }
        // For example, peer 7 gives request code 8. A repeat call from the same peer reuses that
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras such as call_is_video.
        val pending = PendingIntent.getActivity(
            context,
            peerId + 1,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = if (isVideo) "Incoming video call" else "Incoming call"
        // This posts to the calls channel, which rings with the default ringtone and vibrates
        // 800/400/800.
        val notification = NotificationCompat.Builder(context, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_yoyo_notification)
            .setContentTitle(title)
            .setContentText("$fromName is calling you")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setTimeoutAfter(60_000)
            .setContentIntent(pending)
            .setFullScreenIntent(pending, true)
            .setColor(Color.parseColor("#5c2d91"))
            .build()
        // cancelCall uses this tag and id pair, so the two must change together.
        NotificationManagerCompat.from(context).notify("yoyo-call-$peerId", peerId, notification)
    }

    fun showBuzz(context: Context, peerId: Int, fromName: String, body: String, buzzId: String) {
        ensureChannels(context)
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("open_chat_peer_id", peerId)
            putExtra("type", "buzz")
            putExtra("peerId", peerId)
            putExtra("fromId", peerId)
            putExtra("buzzId", buzzId)
        }
        // Masking clears the sign bit, so the remainder is 0 to 9999 and request codes fall in
        // 40000 to 49999. The intent has no data or action, so two buzz ids with the same
        // remainder share one PendingIntent, and FLAG_UPDATE_CURRENT gives it the latest extras.
        val reqCode = 40_000 + ((buzzId.hashCode() and 0x0fff_ffff) % 10_000)
        val pending = PendingIntent.getActivity(
            context,
            reqCode,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // On Android 8 and later the buzz channel's sound and vibration apply. The setSound and
        // setVibrate calls below only matter on older versions.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notification = NotificationCompat.Builder(context, CHANNEL_BUZZ)
            .setSmallIcon(R.drawable.ic_yoyo_notification)
            .setContentTitle(if (fromName.isBlank()) "YOYO Buzz" else fromName)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setSound(uri)
            .setVibrate(longArrayOf(0, 160, 90, 160, 90, 260))
            .setColor(Color.parseColor("#5c2d91"))
            .build()
        // The id keeps the whole masked hash, up to 40000 + 268435455, and the tag carries buzzId,
        // so each buzz gets its own notification.
        val notifId = 40_000 + (buzzId.hashCode() and 0x0fff_ffff)
        NotificationManagerCompat.from(context).notify("yoyo-buzz-$buzzId", notifId, notification)
    }

    /**
     * This must match the tag and id that showIncomingCall passes to notify.
     */
    fun cancelCall(context: Context, peerId: Int) {
        NotificationManagerCompat.from(context).cancel("yoyo-call-$peerId", peerId)
    }
}
