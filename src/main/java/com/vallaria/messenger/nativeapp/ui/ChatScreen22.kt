package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Ignores the ChatMessage; any message passed here is left untouched.
 */
val ChatScreen22: (ChatMessage) -> Unit = {}
