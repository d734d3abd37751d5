/*
 * Keeps the access token, refresh token and a cached user in one SharedPreferences instance, which
 * is picked once when the object is built. Construction tries the encrypted store first. If that
 * fails, it wipes the file and retries, and if the retry also fails it uses a plaintext file.
 * Every write goes through commit, which saves to disk synchronously. persist stores both tokens
 * and then the user, hasSession checks for either token, and clear empties whichever store is
 * active.
 */
package com.vallaria.messenger.nativeapp.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.json.JSONObject

/**
 * Tokens + user cache are stored in EncryptedSharedPreferences, keyed by an
 * AES256-GCM MasterKey from the Android Keystore.
 */
class SessionStore(context: Context) {
    /**
     * The application context is kept so the stored reference does not tie this object to the
     * Activity or Service that created it.
     */
    private val appContext = context.applicationContext
    /**
     * Every property and method uses this single instance, so a fallback chosen at construction
     * stays in use for the object's whole lifetime.
     */
    private val prefs: SharedPreferences = createPrefs()

    /**
     * Returns the encrypted store. If the Keystore master key or the encrypted file is
     * unreadable, the file is wiped and a fresh store is created so the app self-heals
     * instead of crashing on login. The user simply re-authenticates.
     * If even a fresh encrypted store cannot be created, fall back to a plaintext
     * SharedPreferences so the app still runs.
     */
    private fun createPrefs(): SharedPreferences = try {
        buildEncryptedPrefs()
    } catch (e: Exception) {
        Log.w(TAG, "Encrypted session store unreadable, recreating", e)
        // Deleting the encrypted file removes the unreadable data before the second attempt.
        try { appContext.deleteSharedPreferences(PREFS_NAME) } catch (_: Exception) { /* best-effort wipe */ }
        try {
            buildEncryptedPrefs()
        } catch (e2: Exception) {
            Log.e(TAG, "Encrypted session store unavailable, using plaintext fallback", e2)
            // The fallback uses its own file name, so an encrypted file left on disk is never read
            // as plaintext.
            appContext.getSharedPreferences(PREFS_FALLBACK, Context.MODE_PRIVATE)
        }
    }

    private fun buildEncryptedPrefs(): SharedPreferences {
        // A failure while building the key or opening the file throws, and createPrefs catches it.
        val masterKey = MasterKey.Builder(appContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            appContext,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Setting null removes the key, because SharedPreferences treats a null putString value as a
     * remove.
     */
    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = commit { it.putString(KEY_ACCESS, value) }

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = commit { it.putString(KEY_REFRESH, value) }

    /**
     * put with a null value drops that key, so null fields are simply absent from the saved JSON.
     * emailVerified is always written, so a null flag comes back as false.
     */
    fun saveUser(user: YoyoUser) {
        val payload = JSONObject()
            .put("id", user.id)
            .put("yahooId", user.yahooId)
            .put("displayName", user.displayName)
            .put("status", user.status)
            .put("statusMessage", user.statusMessage)
            .put("avatar", user.avatar)
            .put("avatarUrl", user.avatarUrl)
            .put("email", user.email)
            .put("emailVerified", user.emailVerified == true)
        commit { it.putString(KEY_USER, payload.toString()) }
    }

    fun loadUser(): YoyoUser? {
        // When no user has been cached, this returns null without parsing.
        val raw = prefs.getString(KEY_USER, null) ?: return null
        return try {
            // A missing id, yahooId or displayName makes getInt or getString throw, and the catch
            // below turns that into null.
            val json = JSONObject(raw)
            YoyoUser(
                id = json.getInt("id"),
                yahooId = json.getString("yahooId"),
                displayName = json.getString("displayName"),
                status = if (json.has("status") && !json.isNull("status")) json.optString("status").takeIf { it.isNotBlank() } else null,
                statusMessage = if (json.has("statusMessage") && !json.isNull("statusMessage")) json.optString("statusMessage").takeIf { it.isNotBlank() } else null,
                avatar = if (json.has("avatar") && !json.isNull("avatar")) json.optString("avatar").takeIf { it.isNotBlank() } else null,
                avatarUrl = if (json.has("avatarUrl") && !json.isNull("avatarUrl")) json.optString("avatarUrl").takeIf { it.isNotBlank() } else null,
                // Absent cached fields leave email=null/emailVerified=null
                email = if (json.has("email") && !json.isNull("email")) json.optString("email").takeIf { it.isNotBlank() } else null,
                emailVerified = if (json.has("emailVerified")) json.optBoolean("emailVerified") else null
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Each of the three writes is a separate commit, not a single transaction.
     */
    fun persist(auth: AuthResponse) {
        accessToken = auth.accessToken
        refreshToken = auth.refreshToken
        saveUser(auth.user)
    }

    /**
     * A stored refresh token with a null access token still counts as a session.
     */
    fun hasSession(): Boolean = !refreshToken.isNullOrBlank() || !accessToken.isNullOrBlank()

    fun clear() = commit { it.clear() }

    /**
     * The editor is created fresh for each call, and commit writes on the caller's thread.
     */
    private fun commit(block: (SharedPreferences.Editor) -> Unit) {
        val editor = prefs.edit()
        block(editor)
        editor.commit()
    }

    companion object {
        private const val TAG = "SessionStore"
        private const val PREFS_NAME = "yoyo_secure_session"
        private const val PREFS_FALLBACK = "yoyo_session_fallback"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_USER = "user_json"
    }
}
