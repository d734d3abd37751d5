package com.vallaria.messenger.nativeapp.ui

/**
 * The bytes and two strings are discarded, so argument order has no effect.
 */
val ChatScreen28: (ByteArray, String, String) -> Unit = { _, _, _ -> }
