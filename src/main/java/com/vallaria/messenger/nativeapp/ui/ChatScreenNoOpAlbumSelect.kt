/*
 * Album item selection callback that ignores the message and item it receives.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.AlbumItem
import com.vallaria.messenger.nativeapp.data.ChatMessage

internal object ChatScreenNoOpAlbumSelect : (ChatMessage, AlbumItem) -> Unit {
    override fun invoke(message: ChatMessage, item: AlbumItem) = Unit
}
