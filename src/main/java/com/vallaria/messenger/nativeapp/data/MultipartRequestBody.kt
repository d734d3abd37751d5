/*
 * Streams a multipart form body from three pre-built byte arrays (head, payload and tail), written
 * in that order.
 */
package com.vallaria.messenger.nativeapp.data

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class MultipartRequestBody(
    private val boundary: String,
    private val length: Long,
    private val headBytes: ByteArray,
    private val bytes: ByteArray,
    private val tailBytes: ByteArray,
) : RequestBody() {
    /**
     * The boundary must match the delimiters inside headBytes and tailBytes.
     */
    override fun contentType(): MediaType =
        "multipart/form-data; boundary=$boundary".toMediaType()

    /**
     * Returns length unchanged, not computed from the arrays.
     */
    override fun contentLength(): Long = length

    override fun writeTo(sink: BufferedSink) {
        sink.write(headBytes)
        sink.write(bytes)
        sink.write(tailBytes)
    }
}
