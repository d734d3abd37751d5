package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class ContactItemUnfriendMenuAction(
    private val onUnfriend: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is dismissed before the callback, so it stays closed even if it throws.
        menuOpen.value = false
        onUnfriend()
    }
}
