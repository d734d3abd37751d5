package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Accepts any ContactBuddy and discards it, so calling has no effect.
 */
val ChatScreen20: (ContactBuddy) -> Unit = {}
