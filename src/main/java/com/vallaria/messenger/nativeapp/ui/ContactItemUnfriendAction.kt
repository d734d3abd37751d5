/*
 * Dismisses the contact menu before invoking onUnfriend, so the menu closes even if onUnfriend
 * throws an exception.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class ContactItemUnfriendAction(
    private val onUnfriend: () -> Unit,
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        onUnfriend()
    }
}
