/*
 * Builds a full media URL from a stored path or URL and appends the access token only to paths
 * under /uploads/. Full URLs on other hosts pass through untouched, while URLs on the API host are
 * rebuilt from their path against base. cacheKey strips the query and fragment, so a changed token
 * does not change the key.
 */
package com.vallaria.messenger.nativeapp.data

import android.net.Uri
import com.vallaria.messenger.nativeapp.YoyoApp

/** Builds absolute, auth-ready URLs for /uploads/… media paths. */
object MediaUrl {
    fun resolve(
        pathOrUrl: String?,
        token: String? = null,
        base: String = ApiClient.BASE_URL,
    ): String? {
        // A blank value or the literal "default" means there is no media.
        if (pathOrUrl.isNullOrBlank() || pathOrUrl == "default") return null
        val trimmed = pathOrUrl.trim()

        var relative: String = trimmed
        if (trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true)
        ) {
            // Only URLs on the API host are rebuilt from their path; others are returned untouched
            try {
                val parsed = Uri.parse(trimmed)
                val apiHost = Uri.parse(base).host
                if (parsed.host == null || !parsed.host.equals(apiHost, ignoreCase = true)) return trimmed
                val path = parsed.path
                if (path.isNullOrBlank()) return trimmed
                relative = path
            } catch (e: Exception) {
                return trimmed
            }
        }

        val absolute = when {
            relative.startsWith("http://", ignoreCase = true) ||
                relative.startsWith("https://", ignoreCase = true) -> relative
            relative.startsWith("/") -> "$base$relative"
            else -> "$base/$relative"
        }

        // Any query is dropped before the token is added, so the token is never duplicated.
        val clean = absolute.substringBefore('?')
        val mediaPath = try {
            Uri.parse(clean).path ?: clean
        } catch (e: Exception) {
            clean.removePrefix(base).ifBlank { clean }
        }
        if (mediaPath.startsWith("/uploads/").not()) return clean

        // An explicit token wins; otherwise the session token is used, and it is null if reading
        // it throws.
        val bearer = token ?: currentAccessToken()
        return if (bearer.isNullOrBlank()) {
            clean
        } else {
            "$clean?token=${Uri.encode(bearer)}"
        }
    }

    /** Stable cache key — ignores query and fragment. */
    fun cacheKey(url: String?): String? {
        if (url.isNullOrBlank()) return null
        return url.substringBefore('?').substringBefore('#').takeIf { it.isNotBlank() }
    }

    private fun currentAccessToken(): String? =
        runCatching { YoyoApp.instance.session.accessToken }.getOrNull()
}
