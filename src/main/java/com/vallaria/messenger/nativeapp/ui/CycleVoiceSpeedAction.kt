/*
 * Adapts the shared VoicePlayer's speed cycling into a no-argument UI callback.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.media.VoicePlayer

internal object CycleVoiceSpeedAction : () -> Unit {

    override fun invoke() = VoicePlayer.cycleSpeed()
}
