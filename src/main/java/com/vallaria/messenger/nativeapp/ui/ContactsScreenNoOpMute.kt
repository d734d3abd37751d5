package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Ignores both arguments, including a null muteDurationMs; nothing is changed.
 */
internal object ContactsScreenNoOpMute : (ContactBuddy, Long?) -> Unit {
    override fun invoke(buddy: ContactBuddy, muteDurationMs: Long?) = Unit
}
