/*
 * A function object that takes an access token and builds a POST of prebuilt multipart bytes to
 * the room icon endpoint. The caller must pass the same boundary that was used to build those
 * bytes.
 */
package com.vallaria.messenger.nativeapp.data

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** POST /api/rooms/:id/icon — multipart 上传房间图标。 */
internal class RoomIconRequest(
    private val roomId: Int,
    private val boundary: String,
    private val bodyBytes: ByteArray,
) : (String?) -> Request {
    /**
     * A null token still sends an Authorization header with nothing after "Bearer". The body has
     * no media type of its own, so the Content-Type header carrying the boundary is the only one
     * sent.
     */
    override fun invoke(token: String?): Request =
        Request.Builder()
            .url(ApiClient.BASE_URL + "/api/rooms/" + roomId + "/icon")
            .header("Authorization", "Bearer " + (token ?: ""))
            .header("Content-Type", "multipart/form-data; boundary=$boundary")
            .post(bodyBytes.toRequestBody(null))
            .build()
}
