package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal object ChatScreenContactIdKey : (ContactBuddy) -> Any {
    /**
     * Ids serve as lazy-list keys and must be unique per list.
     */
    override fun invoke(contact: ContactBuddy): Any {
        return contact.id
    }
}
