/*
 * Describes one linked device; id, type, platform and display name are required, the other four
 * strings default to null.
 */
package com.vallaria.messenger.nativeapp.data

data class LinkedDevice(
    val id: Int,
    val deviceType: String,
    val platform: String,
    val displayName: String,
    val clientName: String? = null,
    val linkedAt: String? = null,
    val lastSeenAt: String? = null,
    val revokedAt: String? = null,
)
