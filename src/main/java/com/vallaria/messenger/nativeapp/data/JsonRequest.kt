package com.vallaria.messenger.nativeapp.data

import okhttp3.Request
import org.json.JSONObject

/** Small bridge to [ApiClient.buildJsonRequest] that builds the request for a given token. */
internal fun jsonRequest(
    path: String,
    auth: Boolean,
    method: String,
    body: JSONObject,
    client: ApiClient,
): (token: String?) -> okhttp3.Request = { tok ->
    ApiClient.buildJsonRequest(path, auth, method, body, client, tok)
}
