/*
 * Forwards a voice message's id and url to VoicePlayer's toggle, as a function value.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.media.VoicePlayer

internal object VoiceToggler : (Int, String) -> Unit {
    override fun invoke(id: Int, url: String) {
        VoicePlayer.toggle(id, url)
    }
}
