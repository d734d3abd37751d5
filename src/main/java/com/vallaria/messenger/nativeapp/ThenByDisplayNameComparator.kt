/*
 * Breaks ties of a wrapped comparator by display name, ignoring case; nesting these builds
 * multi-key sorts.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.db.ContactEntity

/** Secondary sort by display name (case-insensitive). */
internal class ThenByDisplayNameComparator(
    private val previous: Comparator<ContactEntity>,
) : Comparator<ContactEntity> {
    override fun compare(a: ContactEntity, b: ContactEntity): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Lowercasing puts "alice" before "Bob"; names differing only in case compare as 0.
        return compareValues(a.displayName.lowercase(), b.displayName.lowercase())
    }
}
