/*
 * Builds and parses profile share links for an id, in an https form and a custom-scheme form, and
 * renders a QR bitmap. Both builders and the parser pass ids through normalizeYahooId, so accepted
 * ids are always trimmed and lowercase. When an id is invalid, the builders fall back to the
 * trimmed lowercase raw text and still produce a URL. The QR payload is the https form, and the
 * parser accepts both forms back.
 */
package com.vallaria.messenger.nativeapp.data

import android.graphics.Bitmap
import android.net.Uri
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.util.Locale

object ProfileShareLink {
    const val HTTPS_HOST = "linkhub.example"
    const val CUSTOM_SCHEME = "yoyo"

    /**
     * Allows 3 to 64 letters, digits, dots, underscores or hyphens. Input is lowercased before
     * matching, so uppercase never reaches the pattern.
     */
    private val yahooIdPattern = Regex("^[a-zA-Z0-9._-]{3,64}$")

    fun normalizeYahooId(raw: String?): String? {
        val id = raw?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return id.takeIf { yahooIdPattern.matches(it) }
    }

    fun httpsUrl(yahooId: String): String {
        val id = normalizeYahooId(yahooId) ?: yahooId.trim().lowercase()
        return "https://$HTTPS_HOST/u/$id"
    }

    fun customUrl(yahooId: String): String {
        val id = normalizeYahooId(yahooId) ?: yahooId.trim().lowercase()
        return "$CUSTOM_SCHEME://u/$id"
    }

    fun qrPayload(yahooId: String): String = httpsUrl(yahooId)

    /**
     * Returns the normalized id, or null when the scheme, host or path shape is not recognized or
     * the id fails the pattern.
     */
    fun parseYahooId(uri: Uri?): String? {
        if (uri == null) return null
        val scheme = uri.scheme?.lowercase().orEmpty()
        val host = uri.host?.lowercase().orEmpty()
        val segments = uri.pathSegments ?: emptyList()

        if (scheme == "http" || scheme == "https") {
            val hostOk = host == HTTPS_HOST || host == "www.$HTTPS_HOST"
            if (!hostOk) return null
            // Expects the path /u/<id>; any further segments are ignored.
            if (segments.size >= 2 && segments[0].equals("u", ignoreCase = true)) {
                return normalizeYahooId(segments[1])
            }
            return null
        }

        // Two custom schemes are accepted.
        if (scheme == CUSTOM_SCHEME || scheme == "yoyomessenger") {
            // yoyo://u/yahooid  or yoyo://yahooid
            if (segments.isEmpty()) {
                if (host.equals("u", ignoreCase = true) || host.equals("user", ignoreCase = true)) {
                    return normalizeYahooId(uri.lastPathSegment)
                }
                return normalizeYahooId(host.takeIf { it != "u" && it != "user" })
                    ?: normalizeYahooId(uri.path?.trim('/')?.substringAfterLast('/'))
            }
            if (host.equals("u", ignoreCase = true) || host.equals("user", ignoreCase = true)) {
                return normalizeYahooId(segments.firstOrNull())
            }
            // Handles an arbitrary host followed by a /u/<id> or /user/<id> path.
            if (segments[0].equals("u", ignoreCase = true) || segments[0].equals("user", ignoreCase = true)) {
                return normalizeYahooId(segments.getOrNull(1))
            }
        }
        return null
    }

    /**
     * Blank content returns null. Any encoder failure, such as content too long for the symbol,
     * also ends in null through getOrNull.
     */
    fun encodeQrBitmap(content: String, sizePx: Int = 1024): Bitmap? {
        if (content.isBlank()) return null
        return runCatching {
            val hints = mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
                EncodeHintType.CHARACTER_SET to "UTF-8",
            )
            val matrix = QRCodeWriter().encode(
                content,
                BarcodeFormat.QR_CODE,
                sizePx,
                sizePx,
                hints,
            )
            // Reads the size back from the matrix instead of assuming sizePx.
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                val offset = y * w
                for (x in 0 until w) {
                    // Set modules are opaque black and the rest opaque white, filled row by row at
                    // index y * w + x.
                    pixels[offset + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
                setPixels(pixels, 0, w, 0, 0, w, h)
            }
        }.getOrNull()
    }
}
