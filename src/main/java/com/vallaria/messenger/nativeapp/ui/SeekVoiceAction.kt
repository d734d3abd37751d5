/*
 * Forwards a seek position from the UI to the shared VoicePlayer.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.media.VoicePlayer

internal object SeekVoiceAction : (Float) -> Unit {

    override fun invoke(position: Float) = VoicePlayer.seekTo(position)
}
