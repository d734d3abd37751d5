/*
 * Describes a call log entry and turns it into display text: a title, a short status subtitle and
 * a two-language line for notifications. Instances come from fromJsonBody, which reads a JSON
 * message body and accepts several alternative key names, or from the constructor defaults.
 * Outcome strings are matched case-insensitively, and any unknown outcome falls back to a generic
 * call label.
 */
package com.vallaria.messenger.nativeapp.data

import org.json.JSONObject
import java.util.Locale

data class CallLogMeta(
    val callType: String = "voice",
    val outcome: String = "missed",
    val durationSec: Int = 0,
    val byUserId: Int? = null,
) {
    val isVideo: Boolean get() = callType.equals("video", ignoreCase = true)

    val kindLabel: String get() = if (isVideo) "Video" else "Voice"

    /**
     * Zero-padded minutes and seconds with no hour rollover: 125 gives "02:05" and 3700 gives
     * "61:40".
     */
    private fun durationLabel(): String =
        "%02d:%02d".format(durationSec / 60, durationSec % 60)

    /**
     * Same minute and second split, but without padding the minutes, so 125 gives "2:05".
     */
    private fun durationLabelShort(): String {
        val m = durationSec / 60
        val s = durationSec % 60
        return "${m}:${"%02d".format(s)}"
    }

    /**
     * A missed call whose byUserId equals the viewer's id reads "No answer". The mine flag picks
     * the wording for declined and cancelled calls, and a cancelled call seen from the other side
     * reads as missed.
     */
    fun title(mine: Boolean, myUserId: Int?): String = when (outcome.lowercase()) {
        "answered" -> if (durationSec > 0) "$kindLabel call · ${durationLabel()}" else "$kindLabel call"
        "missed" -> when {
            byUserId != null && myUserId != null && byUserId == myUserId -> "No answer"
            else -> "Missed $kindLabel call"
        }
        "declined" -> if (mine) "Declined $kindLabel call" else "$kindLabel call declined"
        "cancelled" -> if (mine) "Cancelled $kindLabel call" else "Missed $kindLabel call"
        else -> "$kindLabel call"
    }

    fun subtitle(): String? = when (outcome.lowercase()) {
        "missed" -> "Missed"
        "declined" -> "Declined"
        "cancelled" -> "Cancelled"
        "answered" -> null
        else -> null
    }

    /**
     * Puts a localized phrase and its English counterpart on one line, separated by a slash. The
     * answered case adds the short duration only when it is above zero.
     */
    fun notificationPreview(): String {
        val kind = if (isVideo) "فيديو" else "صوتية"
        return when (outcome.lowercase()) {
            "declined" -> "📞 مكالمة $kind مرفوضة / Declined ${kindLabel.lowercase()} call"
            "cancelled" -> "📞 مكالمة $kind ملغاة / Cancelled ${kindLabel.lowercase()} call"
            "answered" -> if (durationSec > 0) {
                "📞 مكالمة $kind · ${durationLabelShort()} / $kindLabel call · ${durationLabelShort()}"
            } else "📞 مكالمة $kind / $kindLabel call"
            // Any other outcome, including "missed", is shown as a missed call.
            else -> "📞 مكالمة $kind فائتة / Missed ${kindLabel.lowercase()} call"
        }
    }

    companion object {
        fun fromJsonBody(raw: String?): CallLogMeta? {
            if (raw.isNullOrBlank()) return null
            // Malformed JSON makes the JSONObject constructor throw, and the catch turns that into
            // a null result, the same as blank input.
            return try {
                val obj = JSONObject(raw)
                // optString's fallback applies only when the key is absent, so a present but blank
                // value is reset by ifBlank. callType is preferred over type, and outcome over
                // status.
                val ctype = obj.optString("callType", obj.optString("type", "voice")).ifBlank { "voice" }
                val outcome = obj.optString("outcome", obj.optString("status", "missed")).ifBlank { "missed" }
                // The first key present wins. durationMs is truncated to whole seconds, so 65400
                // becomes 65.
                val durationSec = when {
                    obj.has("durationSec") -> obj.optInt("durationSec")
                    obj.has("duration") -> obj.optInt("duration")
                    obj.has("durationMs") -> (obj.optLong("durationMs") / 1000).toInt()
                    else -> 0
                }
                val byUserId = when {
                    // The isNull check lets a JSON null byUserId fall through to fromUserId
                    // instead of being read as a number.
                    obj.has("byUserId") && !obj.isNull("byUserId") -> obj.optInt("byUserId")
                    obj.has("fromUserId") && !obj.isNull("fromUserId") -> obj.optInt("fromUserId")
                    else -> null
                }
                CallLogMeta(ctype, outcome, durationSec, byUserId)
            } catch (_: Exception) {
                null
            }
        }
    }
}
