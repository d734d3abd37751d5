package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Ignores both arguments, including a null messageId; nothing is changed.
 */
internal object ContactsScreenLambda14 : (ContactBuddy, Long?) -> Unit {
    override fun invoke(buddy: ContactBuddy, messageId: Long?) = Unit
}
