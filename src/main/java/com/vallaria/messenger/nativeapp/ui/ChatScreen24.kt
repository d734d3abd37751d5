package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * Takes a ChatMessage but ignores it, so invocation changes no state.
 */
val ChatScreen24: (ChatMessage) -> Unit = {}
