/*
 * Records which album item of a message the user picked an action for, by writing the bound
 * message and the chosen target into two shared state holders.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal class AlbumActionSetter(
    private val msg: ChatMessage,
    private val albumActionMsg: MutableState<ChatMessage?>,
    private val albumActionItem: MutableState<AlbumItemActionTarget?>,
) : (AlbumItemActionTarget) -> Unit {
    override fun invoke(target: AlbumItemActionTarget) {
        albumActionMsg.value = msg
        albumActionItem.value = target
    }
}
