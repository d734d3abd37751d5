package com.vallaria.messenger.nativeapp.ui

/**
 * Does nothing; every call returns Unit without side effects.
 */
val ChatScreen12: () -> Unit = {}
