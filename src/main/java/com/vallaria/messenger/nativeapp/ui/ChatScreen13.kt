package com.vallaria.messenger.nativeapp.ui

/**
 * Invoking it any number of times leaves state unchanged.
 */
val ChatScreen13: () -> Unit = {}
