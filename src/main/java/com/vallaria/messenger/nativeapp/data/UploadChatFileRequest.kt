/*
 * Builds, for any token, a bearer-authorized POST of the given body to the chat upload endpoint.
 */
package com.vallaria.messenger.nativeapp.data

import okhttp3.Request

internal fun uploadChatFileRequest(body: okhttp3.RequestBody): (token: String?) -> okhttp3.Request = { tok ->
    Request.Builder()
        .url("${ApiClient.BASE_URL}/api/chat/upload")
        .header("Authorization", "Bearer ${tok ?: ""}")
        .post(body)
        .build()
}
