/*
 * Disposal result that releases the captured ExoPlayer when its Compose effect is disposed,
 * freeing the player's resources.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

private class PlayerReleaseResult(
    private val player: ExoPlayer,
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }

}
