/*
 * Builds a per-token factory for an authorized multipart POST of prebuilt bytes to the avatar
 * endpoint.
 */
package com.vallaria.messenger.nativeapp.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal fun uploadAvatarRequest(
    boundary: String,
    bodyBytes: ByteArray,
): (token: String?) -> okhttp3.Request = { tok ->
    Request.Builder()
        .url("${ApiClient.BASE_URL}/api/profile/avatar")
        .header("Authorization", "Bearer ${tok ?: ""}")
        .header("Content-Type", "multipart/form-data; boundary=$boundary")
        .post(bodyBytes.toRequestBody())
        .build()
}
