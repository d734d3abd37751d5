/*
 * Plays one video from a URL in a Compose layout through a Media3 ExoPlayer, optionally limited to
 * a clip range, with optional play/pause, seek slider, time label and fullscreen controls. A
 * player is built and prepared per URL and MIME type. A listener copies its playing state into
 * Compose state and, on the first ready state, resolves the clip end against the real duration and
 * seeks to the clip start. While playback runs, a 250 ms polling loop updates position and
 * duration and enforces the clip end by looping, or by pausing and calling onEnded. The embedded
 * PlayerView shares that player and takes its rotation from file metadata or from the player.
 */
package com.vallaria.messenger.nativeapp.ui

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.vallaria.messenger.nativeapp.R
import com.vallaria.messenger.nativeapp.media.OrientationAwareRenderersFactory
import com.vallaria.messenger.nativeapp.media.VideoOrientationHelper
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class)
@Composable
fun ChatVideoPlayer(
    url: String,
    modifier: Modifier = Modifier,
    mimeType: String? = null,
    onFullscreen: (() -> Unit)? = null,
    autoPlay: Boolean = false,
    /** When false, hides custom controls. */
    showControls: Boolean = true,
    /** When true, video fills the composable bounds without rounded corners (fullscreen mode). */
    fullscreenLayout: Boolean = false,
    muted: Boolean = false,
    volume: Float = 1f,
    /** Clips playback to this range in milliseconds. */
    clipStartMs: Long = 0L,
    clipEndMs: Long? = null,
    loopClip: Boolean = false,
    onEnded: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Any clip argument turns clip mode on; for example loopClip=true with the default start of 0
    // and a null end still enables it, and the clip then spans the whole media once the duration
    // is known.
    val clipEnabled = clipEndMs != null || clipStartMs > 0L || loopClip
    // Outside clip mode the start is forced to 0, so the offset arithmetic below for progress,
    // labels and seeking reduces to absolute positions; a negative start is raised to 0.
    val safeClipStart = if (clipEnabled) clipStartMs.coerceAtLeast(0L) else 0L
    // Muting overrides the volume argument, and volume is clamped to the player's 0..1 range, so
    // 1.5 becomes 1.
    val initialVolume = if (muted) 0f else volume.coerceIn(0f, 1f)
    // Only the URL and MIME type are keys, so changing any other argument reuses this instance,
    // while changing either key builds and prepares a new player and the old one is released by
    // the effect below.
    val player = remember(url, mimeType) {
        ExoPlayer.Builder(context)
            .setRenderersFactory(OrientationAwareRenderersFactory(context))
            .build().apply {
                // A blank type or the generic binary type carries no format hint, so it is dropped
                // and the player detects the format itself.
                val normalizedMime = mimeType?.takeIf {
                    it.isNotBlank() && it != "application/octet-stream"
                }
                val item = MediaItem.Builder()
                    .setUri(url)
                    .apply {
                        if (normalizedMime != null) setMimeType(normalizedMime)
                    }
                    .build()
                setMediaItem(item)
                prepare()
                playWhenReady = autoPlay
                this.volume = initialVolume
            }
    }
    // Stays 0 until the metadata read below finishes; the view's update block treats 0 as unknown
    // and asks the player for the rotation instead.
    var metadataRotation by remember(url) { mutableStateOf(0) }

    LaunchedEffect(url) {
        metadataRotation = VideoOrientationHelper.readRotationDegrees(context, url)
    }

    // Clip end, resolved against the real duration once the player is ready.
    val resolvedClipEndMs = remember(url, clipStartMs, clipEndMs, clipEnabled) {
        // Until the player is ready this holds the caller's end, or 0 when none was given; 0
        // counts as unresolved because every check that uses it requires it to exceed the clip
        // start.
        mutableLongStateOf(if (clipEnabled && clipEndMs != null) clipEndMs else 0L)
    }
    val clipBoundsReady = remember(url, clipStartMs, clipEndMs, clipEnabled) {
        // Without a clip there is nothing to resolve, so the bounds count as ready at once.
        mutableStateOf(!clipEnabled)
    }
    // This playback UI state is reset when the URL or clip range changes; the duration starts at 1
    // so the progress division below never divides by zero.
    val isPlaying = remember(url, clipStartMs, clipEndMs) { mutableStateOf(false) }
    val currentPositionMs = remember(url, clipStartMs, clipEndMs) { mutableLongStateOf(0L) }
    val effectiveDurationMs = remember(url, clipStartMs, clipEndMs) { mutableLongStateOf(1L) }
    // While the slider is dragged, isSeeking stops the polling loop and seekFraction replaces the
    // computed progress.
    val isSeeking = remember(url, clipStartMs, clipEndMs) { mutableStateOf(false) }
    val seekFraction = remember(url, clipStartMs, clipEndMs) { mutableFloatStateOf(0f) }
    // The listener is built once per player and clip. This lets it call whichever `onEnded` was
    // passed most recently.
    val latestOnEnded = rememberUpdatedState(onEnded)
    // Makes the start seek and autoplay happen only on the first ready state, so later ready
    // transitions, such as those after a user seek, do not jump back to the clip start.
    val clipStartApplied = remember(url, clipStartMs, clipEndMs) { mutableStateOf(false) }

    // The listener captures the clip arguments, so it is rebuilt when they change, and the old one
    // is removed in onDispose.
    DisposableEffect(player, clipStartMs, clipEndMs, loopClip) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(value: Boolean) {
                isPlaying.value = value
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    // duration is TIME_UNSET until it is known and may be non-positive; both cases
                    // collapse to 0, meaning unknown.
                    val rawDuration = player.duration
                    val fullDuration =
                        if (rawDuration == androidx.media3.common.C.TIME_UNSET || rawDuration <= 0L) {
                            0L
                        } else {
                            rawDuration
                        }
                    if (fullDuration > 0L) {
                        effectiveDurationMs.longValue = fullDuration
                    }
                    if (clipEnabled) {
                        // A valid explicit end wins, otherwise the full duration is used; for
                        // example start 2000 and end 1500 on a 10000 ms video falls back to 10000.
                        val resolvedEnd = when {
                            clipEndMs != null && clipEndMs > safeClipStart -> clipEndMs
                            fullDuration > safeClipStart -> fullDuration
                            else -> 0L
                        }
                        if (resolvedEnd != 0L && resolvedEnd > safeClipStart) {
                            // An explicit end is clamped into start+1 up to the full duration, so
                            // start 2000 and end 15000 on a 10000 ms video give 10000; the lower
                            // bound keeps the clip at least 1 ms long.
                            resolvedClipEndMs.longValue = if (clipEndMs != null) {
                                clipEndMs.coerceIn(
                                    safeClipStart + 1L,
                                    maxOf(fullDuration, safeClipStart + 1L),
                                )
                            } else {
                                fullDuration.coerceAtLeast(safeClipStart + 1L)
                            }
                            // Marking the bounds ready releases the range-check effect and the
                            // clip branch of the polling loop.
                            clipBoundsReady.value = true
                            if (!clipStartApplied.value) {
                                clipStartApplied.value = true
                                // The shown position is set before seeking, so the slider and
                                // label show the clip start without waiting for the next poll.
                                currentPositionMs.longValue = safeClipStart
                                player.seekTo(safeClipStart)
                                if (autoPlay) player.play()
                            }
                        }
                    } else if (!clipStartApplied.value) {
                        // Without a clip there is no seek to apply; the flag only limits autoplay
                        // to the first ready state.
                        clipStartApplied.value = true
                        if (autoPlay && !player.isPlaying) player.play()
                    }
                }
                when (playbackState) {
                    // This fires for any natural end of the media, clipped or not, and a looping
                    // clip starts again instead. A clip that ends before the media does reports
                    // through the polling loop.
                    Player.STATE_ENDED -> if (loopClip) {
                        player.seekTo(safeClipStart)
                        player.play()
                    } else {
                        latestOnEnded.value?.invoke()
                    }
                }
            }
        }
        player.addListener(listener)
        // A player already playing when the clip changes gives the new listener its state now.
        listener.onIsPlayingChanged(player.isPlaying)
        // Likewise, a player that is already ready will not report that state again, so it is
        // replayed here to resolve the clip bounds and apply the start.
        if (player.playbackState == Player.STATE_READY) listener.onPlaybackStateChanged(Player.STATE_READY)
        onDispose {
            player.removeListener(listener)
        }
    }
    // The player belongs to this effect. Once the URL or type changes, the old instance is
    // released and must not be used again.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    // Applies volume changes to the existing player without rebuilding it, using the same muting
    // and clamping as the initial value.
    LaunchedEffect(muted, volume) {
        player.volume = if (muted) 0f else volume.coerceIn(0f, 1f)
    }

    // Once the bounds are resolved, pulls a position outside the clip back into range; with a
    // range of 2000..8000, a player at 9500 seeks to 8000 and one at 500 seeks to 2000.
    LaunchedEffect(url, clipStartMs, clipEndMs, resolvedClipEndMs.longValue, clipEnabled, clipBoundsReady.value) {
        if (!clipEnabled) return@LaunchedEffect
        if (!clipBoundsReady.value) return@LaunchedEffect
        val endBound = resolvedClipEndMs.longValue
        if (endBound <= safeClipStart) return@LaunchedEffect
        val current = player.currentPosition
        if (current <= endBound && safeClipStart <= current) return@LaunchedEffect
        val seekTo = current.coerceIn(safeClipStart, endBound)
        player.seekTo(seekTo)
        currentPositionMs.longValue = seekTo
    }

    // Restarted whenever play state, seeking or the clip bounds change; pausing or dragging ends
    // the loop, and resuming launches a fresh one.
    LaunchedEffect(
        isPlaying.value,
        isSeeking.value,
        resolvedClipEndMs.longValue,
        clipStartMs,
        loopClip,
        clipEnabled,
        clipBoundsReady.value,
    ) {
        while (isPlaying.value && !isSeeking.value) {
            // Clip branch: the end is enforced here, and progress is measured from the clip start.
            if (clipEnabled && clipBoundsReady.value && resolvedClipEndMs.longValue > safeClipStart) {
                val endBound = resolvedClipEndMs.longValue
                val posInFull = player.currentPosition
                when {
                    // Reaching the end either loops to the start, or pauses, rewinds, reports the
                    // end once and leaves the loop, so onEnded is not called again on later polls.
                    posInFull >= endBound -> {
                        if (loopClip) {
                            player.seekTo(safeClipStart)
                            // Playback is restarted after the seek only when the player has
                            // stopped and autoplay was requested.
                            if (!player.isPlaying && autoPlay) player.play()
                            currentPositionMs.longValue = safeClipStart
                        } else {
                            player.pause()
                            player.seekTo(safeClipStart)
                            currentPositionMs.longValue = safeClipStart
                            latestOnEnded.value?.invoke()
                            break
                        }
                    }
                    else -> {
                        currentPositionMs.longValue = posInFull.coerceAtLeast(safeClipStart)
                    }
                }
                // The bar spans only the clip, so a range of 2000..8000 gives a length of 6000 ms.
                effectiveDurationMs.longValue = (resolvedClipEndMs.longValue - safeClipStart).coerceAtLeast(1L)
            } else {
                // Full-media branch: the absolute position, with the duration taken from the
                // player only once it is known.
                currentPositionMs.longValue = player.currentPosition.coerceAtLeast(0L)
                val fullDuration = player.duration
                if (fullDuration != androidx.media3.common.C.TIME_UNSET && fullDuration > 0L) {
                    effectiveDurationMs.longValue = fullDuration
                }
            }
            // The clip end is checked only at this interval, so playback can run slightly past the
            // end before it is caught.
            delay(250)
        }
    }

    // Progress as a fraction of the clip or media: start 2000, position 5000 and a clip length of
    // 6000 give 0.5. While the user drags, the slider's own value is shown so polled positions do
    // not move the thumb.
    val progressFraction = when {
        isSeeking.value -> seekFraction.floatValue
        effectiveDurationMs.longValue > 0L -> {
            val clippedPosition = if (clipEnabled) {
                (currentPositionMs.longValue - safeClipStart).coerceAtLeast(0L)
            } else {
                currentPositionMs.longValue.coerceAtLeast(0L)
            }
            clippedPosition.toFloat() / effectiveDurationMs.longValue.toFloat()
        }
        else -> 0f
    }

    Column(
        modifier = modifier
            .then(if (fullscreenLayout) Modifier else Modifier.clip(RoundedCornerShape(12.dp)))
            .background(Color.Black.copy(alpha = if (fullscreenLayout) 1f else 0.85f)),
    ) {
        // With controls, the video takes the remaining height in fullscreen or a fixed 200 dp
        // otherwise; without controls it fills the whole area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (fullscreenLayout && showControls) {
                        Modifier.weight(1f)
                    } else if (showControls) {
                        Modifier.height(200.dp)
                    } else {
                        Modifier.fillMaxSize()
                    },
                ),
        ) {
            // The factory runs once per view, but update reruns on recomposition and reattaches
            // the current player, which matters when a new URL builds a new player. The
            // orientation binder is kept in the view's tag so update can change its rotation and
            // onRelease can release it. Update prefers the metadata rotation and falls back to the
            // player's when the metadata gave 0.
            AndroidView(
                factory = { ctx ->
                    val view = LayoutInflater.from(ctx)
                        .inflate(R.layout.chat_player_view, null, false) as PlayerView
                    view.player = player
                    view.useController = false
                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    val binder = VideoOrientationHelper.bind(view, player, metadataRotation)
                    view.setTag(R.id.yoyo_video_orientation_binder, binder)
                    view
                },
                update = { view ->
                    view.player = player
                    view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    val binder = view.getTag(R.id.yoyo_video_orientation_binder)
                        as? VideoOrientationHelper.Binder
                    val rotation = metadataRotation.takeIf { it != 0 }
                        ?: VideoOrientationHelper.rotationFromPlayer(player)
                    binder?.setRotationDegrees(rotation)
                },
                onRelease = { view ->
                    val binder = view.getTag(R.id.yoyo_video_orientation_binder)
                        as? VideoOrientationHelper.Binder
                    binder?.release()
                    view.setTag(R.id.yoyo_video_orientation_binder, null)
                },
                modifier = Modifier.fillMaxSize(),
            )
        }

        if (showControls) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The toggle reads the player directly instead of the mirrored isPlaying state.
            IconButton(
                onClick = {
                    if (player.isPlaying) player.pause() else player.play()
                },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                    contentDescription = if (isPlaying.value) "Pause" else "Play",
                    tint = Color.White,
                )
            }
            Column(Modifier.weight(1f)) {
                // The value is clamped because the fraction can exceed 1 before the duration is
                // known, since it starts at 1 ms. Dragging only records the fraction, and the seek
                // happens on release.
                Slider(
                    value = progressFraction.coerceIn(0f, 1f),
                    onValueChange = {
                        isSeeking.value = true
                        seekFraction.floatValue = it
                    },
                    onValueChangeFinished = {
                        val seekPosition = if (clipEnabled) {
                            // Maps the fraction back to an absolute position: 0.5 of a 6000 ms
                            // clip that starts at 2000 seeks to 5000.
                            safeClipStart + (seekFraction.floatValue * effectiveDurationMs.longValue).toLong()
                        } else {
                            (seekFraction.floatValue * effectiveDurationMs.longValue).toLong()
                        }
                        player.seekTo(seekPosition)
                        currentPositionMs.longValue = seekPosition
                        isSeeking.value = false
                    },
                    colors = SliderDefaults.colors(
                        thumbColor = YoyoPurpleSoft,
                        activeTrackColor = YoyoPurpleSoft,
                        inactiveTrackColor = Color.White.copy(alpha = 0.25f),
                    ),
                )
                // In clip mode the label shows the time elapsed since the clip start against the
                // clip length, not positions in the full media.
                Text(
                    text = if (clipEnabled) {
                        "${formatVideoTime((currentPositionMs.longValue - safeClipStart).coerceAtLeast(0L))} / " +
                            formatVideoTime(effectiveDurationMs.longValue)
                    } else {
                        "${formatVideoTime(currentPositionMs.longValue)} / ${formatVideoTime(effectiveDurationMs.longValue)}"
                    },
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 10.sp,
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
            // The fullscreen button is shown only when a callback is given.
            if (onFullscreen != null) {
                IconButton(
                    onClick = onFullscreen,
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Fullscreen,
                        contentDescription = "Fullscreen",
                        tint = Color.White,
                    )
                }
            }
        }
        }
    }
}

/**
 * Formats milliseconds as minutes and zero-padded seconds, dropping partial seconds: 75500 gives
 * 1:15, negative values give 0:00, and minutes are never wrapped into hours.
 */
private fun formatVideoTime(ms: Long): String {
    val totalSec = (ms / 1000L).coerceAtLeast(0)
    val m = totalSec / 60
    val s = totalSec % 60
    return String.format("%d:%02d", m, s)
}
