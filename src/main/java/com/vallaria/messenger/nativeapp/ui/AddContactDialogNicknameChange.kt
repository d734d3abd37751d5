/*
 * Copies each edited nickname into the shared state as typed, with no trimming, so confirm sends
 * it unchanged.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class AddContactDialogNicknameChange(
    private val nickname: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nickname.value = it
    }
}
