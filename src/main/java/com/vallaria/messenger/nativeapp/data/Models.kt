/*
 * Helpers that turn server payloads into app values: timestamp strings become epoch milliseconds,
 * and the last-seen label is built on that parse. Album and single-media JSON become AlbumItem and
 * FileMeta, and a pair of user ids becomes one call id. None of these helpers throws on bad input.
 * Instead they return 0, null or an empty list, so callers must treat those values as "absent".
 */
package com.vallaria.messenger.nativeapp.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONObject

/**
 * Accepts ISO text with either a 'T' or a space between date and time, and reads zoneless text as
 * UTC. For example "yyyy-MM-dd HH:mm:ss" becomes "yyyy-MM-ddTHH:mm:ssZ" before parsing. Returns 0
 * when nothing parses.
 */
fun parseMessageEpoch(iso: String?): Long {
    if (iso.isNullOrBlank()) return 0L
    val trimmed = iso.trim()
    val normalized = if (trimmed.contains('T')) trimmed else trimmed.replace(' ', 'T')
    return try {
        val withZone = when {
            normalized.endsWith("Z") -> normalized
            // Any '+' is taken to mean an offset is already present.
            normalized.contains('+') -> normalized
            // Anchored at the end, so only a trailing "-hh:mm" offset matches; the hyphens inside
            // the date never do.
            Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(normalized) -> normalized
            else -> "${normalized}Z"
        }
        Instant.parse(withZone).toEpochMilli()
    } catch (_: Exception) {
        try {
            // Fallback keeps the first 19 characters (seconds precision), which drops fractions
            // and any offset text, and reads the result as UTC.
            LocalDateTime.parse(normalized.take(19)).atZone(ZoneOffset.UTC).toInstant().toEpochMilli()
        } catch (_: Exception) {
            0L
        }
    }
}

/**
 * Builds an English/Arabic label from the elapsed minutes. It returns null for blank or
 * unparseable input, because parseMessageEpoch signals those with 0.
 */
fun formatLastSeenLabel(iso: String?): String? {
    if (iso.isNullOrBlank()) return null
    return try {
        val epoch = parseMessageEpoch(iso)
        if (epoch <= 0L) return null
        val last = Instant.ofEpochMilli(epoch)
        // A future timestamp, for example from clock skew, clamps to 0 and so shows "just now".
        val mins = Duration.between(last, Instant.now()).toMinutes().coerceAtLeast(0)
        when {
            mins < 1L -> "Last seen just now / آخر ظهور الآن"
            mins < 60L -> "Last seen ${mins}m ago / آخر ظهور منذ $mins د"
            mins < 1440L -> {
                // Integer division rounds down: 125 minutes gives 2h.
                val h = mins / 60
                "Last seen ${h}h ago / آخر ظهور منذ $h س"
            }
            else -> {
                // There are 1440 minutes in a day, so 3000 minutes gives 2d.
                val d = mins / 1440
                "Last seen ${d}d ago / آخر ظهور منذ $d ي"
            }
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * Entries that are not objects, or that lack an id or url, are dropped. The others get defaults
 * such as kind "image" and name "file".
 */
fun parseAlbumItems(body: String): List<AlbumItem> {
    return try {
        val items = JSONObject(body).optJSONArray("items") ?: return emptyList()
        (0 until items.length()).mapNotNull { index ->
            val obj = items.optJSONObject(index) ?: return@mapNotNull null
            val id = obj.optString("id").trim()
            val url = obj.optString("url").trim()
            if (id.isBlank() || url.isBlank()) return@mapNotNull null
            AlbumItem(
                id = id,
                url = url,
                kind = obj.optString("kind", "image").ifBlank { "image" },
                name = obj.optString("name", "file").ifBlank { "file" },
                size = obj.optLong("size"),
                mime = obj.optString("mime", "application/octet-stream"),
                enc = obj.optBoolean("enc"),
                iv = obj.optString("iv").takeIf { it.isNotBlank() },
                wraps = obj.optJSONArray("w"),
                v = obj.optInt("v", 0),
            )
        }
    } catch (_: Exception) {
        // Malformed JSON also yields an empty list, so callers cannot tell a broken body from an
        // empty album.
        emptyList()
    }
}

/**
 * The body may be a bare URL (an /uploads/ path or http(s)) or a JSON object. A bare URL gets name
 * "file" and the default mime.
 */
fun parseMediaMeta(body: String, defaultMime: String = "application/octet-stream"): FileMeta? {
    val trimmed = body.trim()
    if (trimmed.isEmpty()) return null
    if (trimmed.startsWith("/uploads/") || trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
        return FileMeta(
            url = trimmed,
            name = "file",
            mime = defaultMime,
        )
    }
    return try {
        val obj = JSONObject(trimmed)
        // A blank url returns null from the whole function through the lambda's non-local return.
        // A durationMs of 0 or less falls back to the "duration" key.
        FileMeta(
            url = obj.optString("url").trim().ifBlank { return null },
            name = obj.optString("name", "file").ifBlank { "file" },
            size = obj.optLong("size"),
            mime = obj.optString("mime", defaultMime).ifBlank { defaultMime },
            durationMs = obj.optLong("durationMs").takeIf { it > 0 } ?: obj.optLong("duration"),
            voice = obj.optBoolean("voice"),
            enc = obj.optBoolean("enc"),
            iv = obj.optString("iv").takeIf { it.isNotBlank() },
            wraps = obj.optJSONArray("w"),
            v = obj.optInt("v", 0),
        )
    } catch (_: Exception) {
        null
    }
}

/**
 * The order of the arguments does not matter: (7, 3) and (3, 7) both give "3-7", so both sides of
 * a call derive the same id.
 */
fun computeCallId(userId: Int, peerId: Int): String {
    val a = minOf(userId, peerId)
    val b = maxOf(userId, peerId)
    return "$a-$b"
}
