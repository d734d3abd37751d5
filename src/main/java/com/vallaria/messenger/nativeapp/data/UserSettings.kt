/*
 * Holds notification and privacy choices; with no arguments, every flag is true, photo visibility
 * is "everyone" and the sound is "default".
 */
package com.vallaria.messenger.nativeapp.data

data class UserSettings(
    val notifyCalls: Boolean = true,
    val notifyMessages: Boolean = true,
    val showLastSeen: Boolean = true,
    val showOnlineStatus: Boolean = true,
    val showReadReceipts: Boolean = true,
    val photoVisibility: String = "everyone",
    val notificationSound: String = "default",
)
