/*
 * Wraps a flow of cached contact rows so each emitted list reaches the collector sorted and turned
 * into list items.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactListItem
import com.vallaria.messenger.nativeapp.data.db.ContactEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Sorted contact list items mapped from the cached contact rows. */
class ContactListFlow(
    private val source: Flow<List<ContactEntity>>,
) : Flow<List<ContactListItem>> {
    override suspend fun collect(collector: FlowCollector<List<ContactListItem>>) {
        // Each collect call wraps the downstream collector in a fresh mapper, so every source
        // emission gets sorted and mapped.
        source.collect(ContactListMapper(collector))
    }
}
