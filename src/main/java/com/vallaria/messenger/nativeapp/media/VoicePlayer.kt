package com.vallaria.messenger.nativeapp.media

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide singleton voice-message player. Holds the currently playing message id
 * so the UI can show per-bubble state. Pause/Resume/SeekTo/Speed/Progress.
 *
 * Designed to be used from any screen — only ONE voice file plays at a time.
 */
object VoicePlayer {
    private var player: MediaPlayer? = null
    private val handler = Handler(Looper.getMainLooper())

    private val _playingId = MutableStateFlow<Int?>(null)
    val playingId: StateFlow<Int?> = _playingId.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _progress = MutableStateFlow(0f)
    val progress: StateFlow<Float> = _progress.asStateFlow()

    private val _positionMs = MutableStateFlow(0L)
    val positionMs: StateFlow<Long> = _positionMs.asStateFlow()

    private val _durationMs = MutableStateFlow(0L)
    val durationMs: StateFlow<Long> = _durationMs.asStateFlow()

    private val _speed = MutableStateFlow(1f)
    val speed: StateFlow<Float> = _speed.asStateFlow()

    /** Toggles play/pause for the given messageId. Starts new playback if id differs. */
    fun toggle(messageId: Int, url: String) {
        if (_playingId.value == messageId) {
            if (_isPlaying.value) pause() else resume()
        } else {
            play(messageId, url)
        }
    }

    fun play(messageId: Int, url: String) {
        // Releases any previous player first, so only one voice file plays at a time.
        stop()
        try {
            val mp = MediaPlayer()
            // Held at once, so the catch's stop() also releases it if setDataSource throws.
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // The String overload of setDataSource expects a path, not a file URI.
            val finalUrl = if (url.startsWith("file://")) url.removePrefix("file://") else url
            mp.setDataSource(finalUrl)
            mp.setOnCompletionListener {
                _isPlaying.value = false
                _progress.value = 1f
                _positionMs.value = _durationMs.value
                // The finished state (progress 1) stays visible for 200 ms before stop resets
                // everything to zero, unless this player was replaced or restarted meanwhile.
                handler.postDelayed({ if (player === mp && !_isPlaying.value) stop() }, 200)
            }
            mp.setOnPreparedListener {
                applySpeed(mp, _speed.value)
                _durationMs.value = mp.duration.toLong().coerceAtLeast(0L)
                // The id is published only once prepared. Until then, toggle treats this message
                // as not playing.
                _playingId.value = messageId
                mp.start()
                _isPlaying.value = true
                startTick()
            }
            // Returning true marks the error handled, so the completion listener is not also
            // invoked.
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
        }
    }

    fun pause() {
        // Errors are ignored, and the state is still shown as paused.
        try { player?.pause() } catch (_: Exception) {}
        _isPlaying.value = false
        stopTick()
    }

    fun resume() {
        val mp = player ?: return
        try {
            applySpeed(mp, _speed.value)
            mp.start()
            _isPlaying.value = true
            startTick()
        } catch (_: Exception) {
            stop()
        }
    }

    /**
     * Seeks to an absolute fraction in `[0f, 1f]` of the current duration.
     */
    fun seekTo(fraction: Float) {
        val mp = player ?: return
        try {
            val dur = mp.duration
            if (dur <= 0) return
            // A fraction of 0.25 on an 8000 ms file seeks to 2000 ms.
            val target = (fraction.coerceIn(0f, 1f) * dur).toInt()
            mp.seekTo(target)
            _positionMs.value = target.toLong()
            _progress.value = target.toFloat() / dur
        } catch (_: Exception) {}
    }

    /** Seeks to an absolute position in milliseconds. */
    fun seekToMs(ms: Long) {
        val mp = player ?: return
        try {
            val dur = mp.duration
            if (dur <= 0) return
            val target = (ms.toInt()).coerceIn(0, dur)
            mp.seekTo(target)
            _positionMs.value = target.toLong()
            _progress.value = target.toFloat() / dur
        } catch (_: Exception) {}
    }

    /** Sets playback speed. Typical values: 0.5, 1.0, 1.5, 2.0. */
    fun setSpeed(rate: Float) {
        // The speed is stored even with no player or a paused one, so the next play or resume
        // uses it.
        val safe = rate.coerceIn(0.5f, 2.0f)
        _speed.value = safe
        val mp = player ?: return
        try {
            val wasPlaying = mp.isPlaying
            // Non-zero params start a paused player, so they are only applied while playing.
            if (wasPlaying) applySpeed(mp, safe)
            // Applying PlaybackParams can leave the player stopped; restart it if it was playing.
            if (wasPlaying && !mp.isPlaying) mp.start()
        } catch (_: Exception) {}
    }

    /** Cycles to the next speed in [0.5 → 1.0 → 1.5 → 2.0 → 0.5]. */
    fun cycleSpeed() {
        // Exact float matches only. Any other value, such as 0.75, wraps to 0.5.
        val next = when (_speed.value) {
            0.5f -> 1f
            1f -> 1.5f
            1.5f -> 2f
            else -> 0.5f
        }
        setSpeed(next)
    }

    fun stop() {
        stopTick()
        try { player?.stop() } catch (_: Exception) {}
        try { player?.release() } catch (_: Exception) {}
        player = null
        _playingId.value = null
        _isPlaying.value = false
        _progress.value = 0f
        _positionMs.value = 0L
        _durationMs.value = 0L
    }

    private fun applySpeed(p: MediaPlayer, rate: Float) {
        try {
            // Tries fresh params first. On failure, it modifies the player's current params
            // instead.
            p.playbackParams = PlaybackParams().setSpeed(rate)
        } catch (_: Exception) {
            try { p.playbackParams = p.playbackParams.setSpeed(rate) } catch (_: Exception) {}
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            val mp = player ?: return
            try {
                // While paused, the last position and progress are kept.
                if (mp.isPlaying) {
                    _positionMs.value = mp.currentPosition.toLong()
                    val dur = mp.duration
                    if (dur > 0) {
                        _durationMs.value = dur.toLong()
                        _progress.value = mp.currentPosition.toFloat() / dur.toFloat()
                    }
                }
            } catch (_: Exception) {}
            // Reschedules every 100 ms until stopTick runs or the player is null, even after an
            // error.
            handler.postDelayed(this, 100)
        }
    }

    private fun startTick() {
        // Removing first keeps a single tick chain running.
        stopTick()
        handler.post(tick)
    }

    private fun stopTick() {
        handler.removeCallbacks(tick)
    }
}
