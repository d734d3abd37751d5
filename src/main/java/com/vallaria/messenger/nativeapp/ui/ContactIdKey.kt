/*
 * Supplies a contact's id as its key in a lazy list.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal object ContactIdKey : (ContactBuddy) -> Any {
    override fun invoke(contact: ContactBuddy) = contact.id
}
