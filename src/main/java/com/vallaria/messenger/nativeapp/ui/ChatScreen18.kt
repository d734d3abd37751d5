package com.vallaria.messenger.nativeapp.ui

/**
 * Ignores the bytes and the Long; zero or negative values are accepted unchecked.
 */
val ChatScreen18: (ByteArray, Long) -> Unit = { _, _ -> }
