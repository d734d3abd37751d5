package com.vallaria.messenger.nativeapp.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import com.vallaria.messenger.nativeapp.R

/**
 * Loops the ringback tone with [MediaPlayer], routed for speaker or earpiece.
 */
object RingbackPlayer {
    private var player: MediaPlayer? = null
    private var wantsSpeaker: Boolean = false
    @Volatile private var isPlaying: Boolean = false

    fun start(context: Context, speakerOn: Boolean) {
        // Any earlier player is released first, so at most one MediaPlayer is held at a time.
        stop()
        wantsSpeaker = speakerOn
        try {
            // create returns null when the resource cannot be prepared; the player then stays
            // stopped and isPlaying stays false. create prepares the player, and attributes set
            // after prepare are ignored, so they are passed to create.
            val am = context.getSystemService(AudioManager::class.java) ?: return
            val mp = MediaPlayer.create(
                context.applicationContext, R.raw.ringback, attributesFor(speakerOn), am.generateAudioSessionId(),
            ) ?: return
            mp.isLooping = true
            val vol = if (speakerOn) 0.7f else 0.5f
            mp.setVolume(vol, vol)
            mp.start()
            player = mp
            isPlaying = true
        } catch (_: Exception) {
            isPlaying = false
        }
    }

    fun updateRoute(context: Context, speakerOn: Boolean) {
        if (!isPlaying) return
        // Restarting replays the tone from the start, so it only happens when the route actually
        // changes.
        if (speakerOn == wantsSpeaker) return
        start(context, speakerOn)
    }

    fun stop() {
        isPlaying = false
        wantsSpeaker = false
        try {
            player?.stop()
            player?.release()
        } catch (_: Exception) {}
        player = null
    }

    private fun attributesFor(speakerOn: Boolean): AudioAttributes {
        return if (speakerOn) {
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        } else {
            // Earpiece routing uses signalling attributes instead of media ones.
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        }
    }
}
