package com.vallaria.messenger.nativeapp.ui

/**
 * The byte array and both strings are discarded; no validation happens here.
 */
val ChatScreen17: (ByteArray, String, String) -> Unit = { _, _, _ -> }
