package com.vallaria.messenger.nativeapp.ui

/**
 * Declared val, so the reference itself cannot be reassigned elsewhere.
 */
val ChatScreen3: () -> Unit = {}
