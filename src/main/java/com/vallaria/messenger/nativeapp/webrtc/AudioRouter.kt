package com.vallaria.messenger.nativeapp.webrtc

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Speaker / earpiece routing for calls through [AudioManager].
 * While a call is on, the audio mode is MODE_IN_COMMUNICATION; [stop] puts back the mode and
 * speakerphone state from before [start].
 */
class AudioRouter(context: Context) {

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _speakerOn = MutableStateFlow(false)
    val speakerOn: StateFlow<Boolean> = _speakerOn.asStateFlow()

    /** Mode and speakerphone state before the call; null while no call is routed. */
    private var savedMode: Int? = null
    private var savedSpeaker = false

    /** Call start: communication mode, then the speaker or the earpiece. */
    @Suppress("DEPRECATION")
    fun start(speakerOn: Boolean) {
        if (savedMode == null) {
            savedMode = audioManager.mode
            savedSpeaker = audioManager.isSpeakerphoneOn
        }
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeakerOn(speakerOn)
    }

    @Suppress("DEPRECATION")
    fun setSpeakerOn(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
        _speakerOn.value = on
    }

    fun toggleSpeaker() {
        setSpeakerOn(!_speakerOn.value)
    }

    /** Call end: the earlier mode and speakerphone state come back. Does nothing when no call was started. */
    @Suppress("DEPRECATION")
    fun stop() {
        val mode = savedMode ?: return
        savedMode = null
        audioManager.isSpeakerphoneOn = savedSpeaker
        audioManager.mode = mode
        _speakerOn.value = false
    }
}
