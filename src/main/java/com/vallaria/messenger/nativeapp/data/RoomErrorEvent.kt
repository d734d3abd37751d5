/*
 * Holds an error message about a room, an optional room id and an approval flag.
 */
package com.vallaria.messenger.nativeapp.data

data class RoomErrorEvent(
    val roomId: Int?,
    val error: String,
    val needsApproval: Boolean = false
)
