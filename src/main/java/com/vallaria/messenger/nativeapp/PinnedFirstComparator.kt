/*
 * Orders contacts by pinned value, larger first.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.db.ContactEntity

/** Pinned chats first. */
internal class PinnedFirstComparator : Comparator<ContactEntity> {
    /**
     * Passing b before a reverses the natural order.
     */
    override fun compare(a: ContactEntity, b: ContactEntity): Int =
        compareValues(b.pinned, a.pinned)
}
