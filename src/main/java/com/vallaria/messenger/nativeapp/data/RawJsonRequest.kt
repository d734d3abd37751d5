/*
 * Returns a function that builds a raw JSON request for a fixed path.
 */
package com.vallaria.messenger.nativeapp.data

import okhttp3.Request

internal fun rawJsonRequest(
    path: String,
    auth: Boolean,
): (String) -> Request = { json ->
    ApiClient.buildRawJsonRequest(path, auth, json)
}
