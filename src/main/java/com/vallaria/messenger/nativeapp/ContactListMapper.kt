package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import kotlinx.coroutines.flow.FlowCollector

/** Sorts DB contact rows and maps them to UI list items. */
class ContactListMapper(
    private val collector: FlowCollector<List<ContactListItem>>,
) : FlowCollector<List<com.vallaria.messenger.nativeapp.data.db.ContactEntity>> {
    override suspend fun emit(value: List<com.vallaria.messenger.nativeapp.data.db.ContactEntity>) {
        // Unread first, online before offline within each group, then username ignoring case; e.g.
        // online unread, offline unread, online read, offline read.
        val mapped =
            value
                .sortedWith(
                    compareByDescending<com.vallaria.messenger.nativeapp.data.db.ContactEntity> { it.unreadCount > 0 }
                        .thenByDescending { it.isOnline && it.unreadCount > 0 }
                        .thenByDescending { it.isOnline }
                        .thenBy { it.username.lowercase() },
                )
                .map { e ->
                    ContactListItem(
                        buddy = e.toBuddy(),
                        unread = e.unreadCount,
                        lastPreview = e.lastPreview,
                    )
                }
        // Empty input still emits, so the UI receives an empty list.
        collector.emit(mapped)
    }
}
