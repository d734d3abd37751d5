/*
 * Buzz data: sender id and name, buzz id, and an optional creation time.
 */
package com.vallaria.messenger.nativeapp.data

data class BuzzEvent(
    val fromId: Int,
    val fromName: String,
    val buzzId: String,
    val createdAt: String?,
)
