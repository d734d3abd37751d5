package com.vallaria.messenger.nativeapp.data

import okhttp3.Request
import org.json.JSONObject

/** Small bridge to [ApiClient.requestJsonBuild] that builds the request for a given token. */
internal fun requestJsonResp(
    path: String,
    auth: Boolean,
    method: String,
    body: JSONObject,
    client: ApiClient,
): (token: String?) -> okhttp3.Request = { tok ->
    ApiClient.requestJsonBuild(path, auth, method, body, client, tok)
}
