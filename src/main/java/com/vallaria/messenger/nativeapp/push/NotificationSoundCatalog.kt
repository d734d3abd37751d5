/*
 * Maps loose sound-setting strings onto three fixed keys and, from a key, gives the server value,
 * the message channel id, the sound Uri and the display title. Every lookup first runs its input
 * through normalize, so null, blank or unknown values act as the default sound.
 */
package com.vallaria.messenger.nativeapp.push

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import com.vallaria.messenger.nativeapp.R

/** YOYO notification sound ids. */
object NotificationSoundCatalog {
    const val KEY_DEFAULT = "default"
    const val KEY_SILENT = "silent"
    const val KEY_YOYO = "yoyo_notify.wav"

    val options: List<Option> = listOf(
        Option(KEY_DEFAULT, "Default"),
        Option(KEY_SILENT, "Silent"),
        Option(KEY_YOYO, "YOYO Alert")
    )

    data class Option(val key: String, val title: String)

    /**
     * The input is trimmed, then blank or null gives default, and both yoyo spellings without the
     * extension or with a hyphen become the file-name key. Anything else falls back to default,
     * and matching is case-sensitive, so " silent " gives silent but "SILENT" gives default.
     */
    fun normalize(raw: String?): String {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return KEY_DEFAULT
        if (v == KEY_SILENT) return KEY_SILENT
        when (v) {
            "yoyo_notify", "yoyo-notify.wav", KEY_YOYO -> return KEY_YOYO
        }
        if (v == KEY_DEFAULT) return KEY_DEFAULT
        return KEY_DEFAULT
    }

    fun serverValue(forKey: String): String = when (normalize(forKey)) {
        KEY_YOYO -> KEY_YOYO
        KEY_SILENT -> KEY_SILENT
        else -> KEY_DEFAULT
    }

    /**
     * A channel keeps the sound it was created with, so each sound key needs its own channel id.
     */
    fun channelIdFor(soundKey: String): String = when (normalize(soundKey)) {
        KEY_YOYO -> "yoyo_messages_yoyo_v1"
        KEY_SILENT -> "yoyo_messages_silent_v1"
        else -> "yoyo_messages_default_v1"
    }

    fun soundUri(context: Context, soundKey: String): Uri? = when (normalize(soundKey)) {
        KEY_YOYO -> Uri.parse("android.resource://${context.packageName}/${R.raw.yoyo_notify}")
        // Null here means no sound, and callers read it as silent.
        KEY_SILENT -> null
        else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
    }

    fun titleFor(key: String): String =
        options.find { it.key == normalize(key) }?.title ?: "Default"
}
