/*
 * Holds the id, names and optional avatar URL of one room user.
 */
package com.vallaria.messenger.nativeapp.data

data class RoomUserPreview(val id: Int, val yahooId: String, val displayName: String, val avatarUrl: String? = null)
