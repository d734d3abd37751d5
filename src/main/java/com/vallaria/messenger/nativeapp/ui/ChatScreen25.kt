package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ChatMessage

/**
 * The ChatMessage is ignored; calling this repeatedly has no effect.
 */
val ChatScreen25: (ChatMessage) -> Unit = {}
