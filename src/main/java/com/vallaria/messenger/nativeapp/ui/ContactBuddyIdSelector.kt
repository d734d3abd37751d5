/*
 * A function object that returns a contact buddy's id, typed as Any?.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

private object ContactBuddyIdSelector : (ContactBuddy) -> Any? {
    override fun invoke(it: ContactBuddy): Any? {
        return it.id
    }
}
