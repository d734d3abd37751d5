/*
 * Plays one 140 ms beep after a 140 ms pause, waits 220 ms, then releases the generator and
 * ignores any release error.
 */
package com.vallaria.messenger.nativeapp

import android.media.ToneGenerator
import kotlinx.coroutines.delay

internal suspend fun playBuzzForegroundAlert(tone: ToneGenerator) {
    delay(140L)
    tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 140)
    delay(220L)
    runCatching { tone.release() }
}
