/*
 * Keeps user settings and one pending notification deep link in a single private SharedPreferences
 * file. Each property reads with its own default and writes through apply, which saves
 * asynchronously. The deep link is stored as three ints: save writes them, peek reads them back
 * without removing them, and clear deletes them.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.Context

class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var autoSaveMedia: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SAVE, false)
        set(value) {
            prefs.edit().putBoolean(KEY_AUTO_SAVE, value).apply()
        }

    var enterSendsMessage: Boolean
        get() = prefs.getBoolean(KEY_ENTER_SENDS, false)
        set(value) {
            prefs.edit().putBoolean(KEY_ENTER_SENDS, value).apply()
        }

    /**
     * Unlike the other toggles, this one is true when it has never been set.
     */
    var keepChatsArchived: Boolean
        get() = prefs.getBoolean(KEY_KEEP_ARCHIVED, true)
        set(value) {
            prefs.edit().putBoolean(KEY_KEEP_ARCHIVED, value).apply()
        }

    /** App 内应用锁开关。 */
    var appLockEnabled: Boolean
        get() = prefs.getBoolean(KEY_APP_LOCK_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_APP_LOCK_ENABLED, value).apply()
        }

    /** 应用锁超时时间（分钟），限制在 0..120。 */
    var appLockTimeoutMinutes: Int
        get() = prefs.getInt(KEY_APP_LOCK_TIMEOUT_MIN, 1).coerceIn(0, 120)
        set(value) {
            // The value is clamped on write and again on read, so 200 reads back as 120 and -5 as
            // 0; it is 1 when unset.
            prefs.edit().putInt(KEY_APP_LOCK_TIMEOUT_MIN, value.coerceIn(0, 120)).apply()
        }

    /** 最近一次解锁时间戳（毫秒） */
    var lastUnlockAtMs: Long
        get() = prefs.getLong(KEY_LAST_UNLOCK_AT_MS, 0L)
        set(value) {
            prefs.edit().putLong(KEY_LAST_UNLOCK_AT_MS, value).apply()
        }

    /** 主题模式，默认 "dark" */
    var themeMode: String
        get() = prefs.getString(KEY_THEME_MODE, "dark") ?: "dark"
        set(value) {
            prefs.edit().putString(KEY_THEME_MODE, value).apply()
        }

    /** 通知声音，默认 "default" */
    var notificationSound: String
        get() = prefs.getString(KEY_NOTIFICATION_SOUND, "default") ?: "default"
        set(value) {
            prefs.edit().putString(KEY_NOTIFICATION_SOUND, value).apply()
        }

    /** 保存通知栏深链；为空的 messageId / roomId 存为 -1 */
    fun savePendingNotificationDeepLink(peerId: Int, messageId: Int?, roomId: Int?) {
        // All three keys go into one edit, so they are committed together and never mix values
        // from two different links.
        prefs.edit()
            .putInt(KEY_PENDING_PEER, peerId)
            .putInt(KEY_PENDING_MESSAGE, messageId ?: -1)
            .putInt(KEY_PENDING_ROOM, roomId ?: -1)
            .apply()
    }
    /**
     * The keys are removed rather than set to -1, so peek falls back to its -1 defaults and
     * returns null.
     */
    fun clearPendingNotificationDeepLink() {
        prefs.edit()
            .remove(KEY_PENDING_PEER)
            .remove(KEY_PENDING_MESSAGE)
            .remove(KEY_PENDING_ROOM)
            .apply()
    }
    /** 返回 (peerId, messageId, roomId)；既无有效 peer 也无 room 时返回 null */
    fun peekPendingNotificationDeepLink(): Triple<Int, Int?, Int?>? {
        // A missing peer stays -1 instead of becoming null, so a link saved with only a room comes
        // back with peer -1.
        val peer = prefs.getInt(KEY_PENDING_PEER, -1)
        val room = prefs.getInt(KEY_PENDING_ROOM, -1).takeIf { it > 0 }
        val messageId = prefs.getInt(KEY_PENDING_MESSAGE, -1).takeIf { it > 0 }
        // Example: peer 0 with room 7 gives Triple(0, messageId, 7), while peer 0 with no room
        // gives null; a message id alone never keeps the link.
        if (peer <= 0 && room == null) return null
        return Triple(peer, messageId, room)
    }

    companion object {
        /**
         * Renaming the file or any key below leaves values already saved on devices unreadable.
         */
        private const val PREFS = "yoyo_prefs"
        private const val KEY_AUTO_SAVE = "auto_save_media"
        private const val KEY_ENTER_SENDS = "enter_sends_message"
        private const val KEY_KEEP_ARCHIVED = "keep_chats_archived"
        private const val KEY_APP_LOCK_ENABLED = "app_lock_enabled"
        private const val KEY_APP_LOCK_TIMEOUT_MIN = "app_lock_timeout_min"
        private const val KEY_LAST_UNLOCK_AT_MS = "last_unlock_at_ms"
        private const val KEY_THEME_MODE = "yoyo.themeMode"
        private const val KEY_NOTIFICATION_SOUND = "yoyo.notificationSound"
        private const val KEY_PENDING_PEER = "pending_notif_peer_id"
        private const val KEY_PENDING_MESSAGE = "pending_notif_message_id"
        private const val KEY_PENDING_ROOM = "pending_notif_room_id"
    }
}
