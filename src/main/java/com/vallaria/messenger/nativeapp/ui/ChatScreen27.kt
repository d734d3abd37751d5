package com.vallaria.messenger.nativeapp.ui

/**
 * Any String, empty included, is discarded; the body does nothing.
 */
val ChatScreen27: (String) -> Unit = {}
