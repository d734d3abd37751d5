/*
 * Sends a JSON POST without any authorization header, parses the auth response, and optionally
 * stores it in the session.
 */
package com.vallaria.messenger.nativeapp.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun ApiClient.postAuth(
    path: String,
    body: JSONObject,
    persist: Boolean,
): AuthResponse = withContext(Dispatchers.IO) {
    val request =
        Request.Builder()
            .url(ApiClient.BASE_URL + path)
            .post(body.toString().toRequestBody(jsonMedia))
            .header("Content-Type", "application/json")
            .build()
    // use closes the response even when parsing fails or the error is thrown.
    client.newCall(request).execute().use { response ->
        val text = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            throw ApiClient.parseError(response.code, text)
        }
        val auth = ApiClient.parseAuth(JSONObject(text))
        // With persist false, the result is returned without touching session.
        if (persist) {
            session.persist(auth)
        }
        auth
    }
}
