/*
 * Pairs a contact with its unread count and optional last-message preview.
 */
package com.vallaria.messenger.nativeapp.data

data class ContactListItem(
    val buddy: ContactBuddy,
    val unreadCount: Int = 0,
    val lastPreview: String? = null,
)
