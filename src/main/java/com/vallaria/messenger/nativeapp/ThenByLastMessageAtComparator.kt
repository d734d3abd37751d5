/*
 * Breaks ties of a wrapped comparator by last-message time, newest first, using epochs parsed from
 * the stored values.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.db.ContactEntity
import com.vallaria.messenger.nativeapp.data.parseMessageEpoch

/** Secondary sort by last-message epoch (newest first). */
internal class ThenByLastMessageAtComparator(
    private val previous: Comparator<ContactEntity>,
) : Comparator<ContactEntity> {
    override fun compare(a: ContactEntity, b: ContactEntity): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // b goes first for descending order: epochs 200 and 100 put the 200 contact ahead; a null
        // epoch would rank lowest and land last.
        return compareValues(
            parseMessageEpoch(b.lastMessageAt),
            parseMessageEpoch(a.lastMessageAt),
        )
    }
}
