package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.db.ContactEntity
import com.vallaria.messenger.nativeapp.data.db.toBuddy
import kotlinx.coroutines.flow.FlowCollector

/** Sorts DB contact rows and maps them to UI list items. */
class ContactListMapper(
    private val collector: FlowCollector<List<ContactListItem>>,
) : FlowCollector<List<ContactEntity>> {
    override suspend fun emit(value: List<ContactEntity>) {
        // Pinned first, then the newest last message (by time, then by seq), then display name
        // ignoring case.
        val mapped =
            value
                .sortedWith(
                    ThenByDisplayNameComparator(
                        ThenByLastMessageSeqComparator(ThenByLastMessageAtComparator(PinnedFirstComparator())),
                    ),
                )
                .map { e ->
                    ContactListItem(
                        buddy = e.toBuddy(),
                        unreadCount = e.unreadCount,
                        lastPreview = e.lastPreview,
                    )
                }
        // Empty input still emits, so the UI receives an empty list.
        collector.emit(mapped)
    }
}
