/*
 * Draws the full-screen call UI: a video layout with a main renderer and a draggable preview tile,
 * or an avatar layout for voice calls, under a row of call controls. Several remembered values
 * work together. `elapsedSec` drives the duration text. `previewSwapped` decides which track fills
 * the screen. `controlsVisible` and `interactionToken` drive auto-hiding, since every tap or
 * button press stamps a new token that restarts the hide timer. `DraggableCallPreview` keeps the
 * tile's position clamped inside the screen, `formatCallDuration` turns seconds into text, and
 * `CircleBtn` gives each control the same round 64 dp look.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.ActiveCall
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.ui.theme.YoyoCard
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleDeep
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft
import com.vallaria.messenger.nativeapp.ui.theme.YoyoTextSecondary
import com.vallaria.messenger.nativeapp.webrtc.WebRTCManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.roundToInt

/**
 * Preview tile size, plus the minimum gap kept to the top, left and right edges; the bottom
 * reserve is extra space the tile can never be dragged into, so it stays above the control row.
 */
private val LocalPreviewWidth = 110.dp
private val LocalPreviewHeight = 160.dp
private val LocalPreviewMargin = 16.dp
private val LocalPreviewBottomReserve = 120.dp

/**
 * Renders state only: every action goes back through the callbacks, and the caller supplies the
 * tracks, `statusText` and the toggle flags.
 */
@Composable
fun CallScreen(
    call: ActiveCall,
    webrtc: WebRTCManager,
    remoteTrack: org.webrtc.VideoTrack?,
    localTrack: org.webrtc.VideoTrack?,
    statusText: String,
    speakerOn: Boolean,
    muted: Boolean,
    videoEnabled: Boolean,
    onToggleSpeaker: () -> Unit,
    onToggleMute: () -> Unit,
    onToggleVideo: () -> Unit,
    onHangup: () -> Unit,
    onAddParticipant: () -> Unit = {},
    onSwitchCamera: () -> Unit = {},
    videoUpgradeWaiting: Boolean = false,
    onRequestVideo: () -> Unit = {},
    avatarUrl: String? = null,
    /** Hide chrome + in-call PiP tile while Activity is in system Picture-in-Picture. */
    isInPipMode: Boolean = false
) {
    // Both conditions are needed, so an answered call whose status text lacks "Connected" is not
    // treated as connected; its timer stays at zero and the status line falls back to the plain
    // "Connected" label.
    val connected = call.answered && statusText.contains("Connected", ignoreCase = true)
    // An outgoing video call that is not yet answered shows the local camera full screen and hides
    // the preview tile.
    val ringingVideo = call.kind == CallKind.VIDEO && call.isOutgoing && !call.answered
    val isFront by webrtc.isFrontCamera.collectAsState()
    // Keyed on the peer, so a call with a different peer starts again with the remote video as the
    // main view.
    val previewSwapped = remember(call.peerId) { mutableStateOf(false) }
    val elapsedSec = remember { mutableLongStateOf(0L) }
    /** Whether the call controls are shown; auto-hidden after a delay once connected. */
    val controlsVisible = remember(call.peerId, call.kind) { mutableStateOf(true) }
    // Holds a timestamp used only as an effect key; writing a new time cancels and restarts the
    // auto-hide effect below.
    val interactionToken = remember(call.peerId, call.kind) { mutableLongStateOf(System.currentTimeMillis()) }

    // Restarts from zero whenever connection, peer or answered state changes. Each tick computes
    // the elapsed time from the wall-clock start `t0` instead of counting ticks, so the 250 ms
    // delays cannot build up drift; 61 300 ms after `t0` gives 61, shown as "1:01".
    LaunchedEffect(connected, call.peerId, call.answered) {
        if (!connected) {
            elapsedSec.longValue = 0L
            return@LaunchedEffect
        }
        elapsedSec.longValue = 0L
        val t0 = System.currentTimeMillis()
        while (isActive) {
            // `coerceAtLeast` keeps the value non-negative if the system clock is set back behind
            // `t0`.
            elapsedSec.longValue = ((System.currentTimeMillis() - t0) / 1000L).coerceAtLeast(0L)
            delay(250L)
        }
    }

    // Double-check the remote video binding when the UI mounts.
    LaunchedEffect(remoteTrack, statusText) {
        if (call.kind == CallKind.VIDEO && remoteTrack == null) {
            webrtc.refreshRemoteVideoFromReceivers()
        }
    }

    // Keep the screen on while the call screen is shown.
    val view = LocalView.current
    // The constant key means this runs once when the screen enters composition, and `onDispose`
    // clears the flag when it leaves.
    DisposableEffect(true) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Checked in order: a connected call shows the timer, an answered call shows "Connected", an
    // outgoing call shows "Ringing", an incoming call with blank status shows "Connecting…", and
    // anything else shows the raw status text.
    val displayStatus = when {
        connected -> formatCallDuration(elapsedSec.longValue)
        call.answered -> "Connected"
        call.isOutgoing -> "Ringing"
        statusText.isBlank() -> "Connecting…"
        else -> statusText
    }
    // In system Picture-in-Picture the header, controls, status labels and preview tile are all
    // left out.
    val showChrome = !isInPipMode

    // Auto-hide controls once connected (4.2s audio / 2.6s video); a tap restarts the timer.
    LaunchedEffect(showChrome, interactionToken.longValue, connected, call.kind) {
        if (!showChrome) return@LaunchedEffect
        if (!connected) {
            controlsVisible.value = true
            return@LaunchedEffect
        }
        // The local name `delay` hides the imported `delay` function, which is why the next line
        // calls it by its full name.
        val delay = if (call.kind == CallKind.VIDEO) 2600L else 4200L
        kotlinx.coroutines.delay(delay)
        controlsVisible.value = false
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(YoyoPurpleDeep)
            .pointerInput(showChrome, controlsVisible.value, connected) {
                detectTapGestures(
                    onTap = {
                        if (!showChrome) return@detectTapGestures
                        interactionToken.longValue = System.currentTimeMillis()
                        if (connected) {
                            controlsVisible.value = !controlsVisible.value
                        }
                    },
                )
            },
    ) {
        if (call.kind == CallKind.VIDEO) {
            // The main view shows the local track while ringing or after the user swaps it, and it
            // is mirrored only when it is local and the camera reports the front lens.
            val showLocalAsMain = ringingVideo || previewSwapped.value
            val mainTrack = if (showLocalAsMain) localTrack else remoteTrack
            val mainMirror = showLocalAsMain && isFront == true

            if (mainTrack != null) {
                VideoRenderer(
                    track = mainTrack,
                    modifier = Modifier.fillMaxSize(),
                    mirror = mainMirror,
                )
            } else {
                // When swapped to a local track that does not exist yet, the main area stays empty
                // so the avatar placeholder does not flash in.
                if (previewSwapped.value && !ringingVideo) {
                    // Swapped to local, but the camera track isn't ready yet.
                } else {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CallAvatar(name = call.peerName, avatarUrl = avatarUrl, size = 110.dp)
                        Spacer(Modifier.height(20.dp))
                        CircularProgressIndicator(color = Color.White)
                        Spacer(Modifier.height(12.dp))
                        Text(
                            call.peerName,
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        if (!isInPipMode) {
                            Text(displayStatus, color = YoyoTextSecondary, fontSize = 16.sp)
                        }
                    }
                }
            }

            // The tile appears only outside Picture-in-Picture and ringing, and only when there is
            // a local track or the views are swapped. When swapped it shows the remote track,
            // which may still be null.
            if (!isInPipMode && !ringingVideo && (localTrack != null || previewSwapped.value)) {
                val smallTrack = if (previewSwapped.value) remoteTrack else localTrack
                // Only the local feed is ever mirrored; the remote feed in the tile is drawn as
                // received.
                val smallMirror = !previewSwapped.value && isFront == true
                DraggableCallPreview(
                    track = smallTrack,
                    mirror = smallMirror,
                    smallShowsLocal = !previewSwapped.value,
                    onSingleTap = { previewSwapped.value = !previewSwapped.value },
                    onCameraFlip = onSwitchCamera,
                )
            }

            // The top label is shown while ringing or once remote video exists; otherwise the
            // centered placeholder already shows the name and status.
            if (!isInPipMode && (ringingVideo || remoteTrack != null)) {
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = 56.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        call.peerName,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(displayStatus, color = Color.White.copy(alpha = 0.9f), fontSize = 15.sp)
                }
            }
        } else {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The voice layout adds an audio-route badge and, while a video upgrade waits for
                // an answer, a second badge.
                Text("YOYO", color = YoyoPurpleSoft, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(24.dp))
                CallAvatar(name = call.peerName, avatarUrl = avatarUrl, size = 140.dp)
                Spacer(Modifier.height(20.dp))
                Text(
                    call.peerName,
                    color = Color.White,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    displayStatus,
                    color = if (connected) Color.White else YoyoTextSecondary,
                    fontSize = if (connected) 22.sp else 16.sp,
                    fontWeight = if (connected) FontWeight.SemiBold else FontWeight.Normal,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (speakerOn) "Speaker" else "Earpiece",
                    modifier = Modifier
                        .background(YoyoCard, RoundedCornerShape(8.dp))
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                )
                if (videoUpgradeWaiting) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "Waiting for approval… / بانتظار الموافقة…",
                        modifier = Modifier
                            .background(YoyoCard, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // The controls are drawn over the call content, and the weighted spacer pushes the button
        // row to the bottom edge.
        if (!isInPipMode && controlsVisible.value) {
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text("YOYO", color = Color.White, fontWeight = FontWeight.Bold)
                    Text(
                        if (call.kind == CallKind.VIDEO) "Video" else "Voice",
                        color = YoyoTextSecondary,
                    )
                }
                Spacer(Modifier.weight(1f))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(bottom = 36.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each button refreshes `interactionToken` before calling its callback, so
                    // using the controls keeps them on screen for another full delay.
                    CircleBtn(
                        onClick = {
                            interactionToken.longValue = System.currentTimeMillis()
                            onToggleMute()
                        },
                        bg = YoyoCard,
                    ) {
                        Icon(
                            if (muted) Icons.Default.MicOff else Icons.Default.Mic,
                            contentDescription = "Mute",
                            tint = Color.White,
                        )
                    }
                    CircleBtn(
                        onClick = {
                            interactionToken.longValue = System.currentTimeMillis()
                            onAddParticipant()
                        },
                        bg = YoyoCard,
                    ) {
                        Icon(Icons.Default.PersonAdd, contentDescription = "Add", tint = Color.White)
                    }
                    // Voice calls get a request-video button, which only dims while waiting and
                    // stays clickable; video calls get the camera toggle and switch buttons
                    // instead.
                    if (call.kind == CallKind.AUDIO) {
                        CircleBtn(
                            onClick = {
                                interactionToken.longValue = System.currentTimeMillis()
                                onRequestVideo()
                            },
                            bg = if (videoUpgradeWaiting) YoyoCard.copy(alpha = 0.5f) else YoyoCard,
                        ) {
                            Icon(
                                Icons.Default.Videocam,
                                contentDescription = "Turn on video / تشغيل الفيديو",
                                tint = if (videoUpgradeWaiting) Color.White.copy(alpha = 0.6f) else Color.White,
                            )
                        }
                    }
                    if (call.kind == CallKind.VIDEO) {
                        CircleBtn(
                            onClick = {
                                interactionToken.longValue = System.currentTimeMillis()
                                onToggleVideo()
                            },
                            bg = if (videoEnabled) YoyoCard else YoyoCard.copy(alpha = 0.75f),
                        ) {
                            Icon(
                                if (videoEnabled) Icons.Default.Videocam else Icons.Default.VideocamOff,
                                contentDescription = if (videoEnabled) "Turn video off" else "Turn video on",
                                tint = Color.White,
                            )
                        }
                        CircleBtn(
                            onClick = {
                                interactionToken.longValue = System.currentTimeMillis()
                                onSwitchCamera()
                            },
                            bg = YoyoCard,
                        ) {
                            Icon(Icons.Default.Cameraswitch, contentDescription = "Switch", tint = Color.White)
                        }
                    }
                    CircleBtn(
                        onClick = {
                            interactionToken.longValue = System.currentTimeMillis()
                            onHangup()
                        },
                        bg = Color(0xFFE53935),
                    ) {
                        Icon(Icons.Default.CallEnd, contentDescription = "Hang up", tint = Color.White)
                    }
                    CircleBtn(
                        onClick = {
                            interactionToken.longValue = System.currentTimeMillis()
                            onToggleSpeaker()
                        },
                        bg = YoyoCard,
                    ) {
                        Icon(
                            if (speakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeOff,
                            contentDescription = "Speaker",
                            tint = Color.White,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A preview tile that starts at the top-right corner and can be dragged within the margins. A
 * single tap swaps the main and small views, and a double-tap switches the camera only while the
 * tile shows the local feed.
 */
@Composable
private fun DraggableCallPreview(
    track: org.webrtc.VideoTrack?,
    mirror: Boolean,
    smallShowsLocal: Boolean,
    onSingleTap: () -> Unit,
    onCameraFlip: () -> Unit,
) {
    val density = LocalDensity.current
    // The offsets are in pixels and `placed` makes the corner placement happen once. Later changes
    // to the bounds do not move the tile; the next drag clamps it into the new limits.
    val offX = remember { mutableFloatStateOf(0f) }
    val offY = remember { mutableFloatStateOf(0f) }
    val placed = remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val wPx = with(density) { LocalPreviewWidth.toPx() }
        val hPx = with(density) { LocalPreviewHeight.toPx() }
        val mPx = with(density) { LocalPreviewMargin.toPx() }
        val bPx = with(density) { LocalPreviewBottomReserve.toPx() }
        // The largest offset keeps the tile `mPx` from the right edge and `bPx` above the bottom,
        // but never goes below `mPx`, so `coerceIn` always has a valid range. For example, at
        // density 3 on a 1080×2340 px box, `maxX` is 1080−330−48 = 702 and `maxY` is 2340−480−360
        // = 1500.
        val maxX = (constraints.maxWidth - wPx - mPx).coerceAtLeast(mPx)
        val maxY = (constraints.maxHeight - hPx - bPx).coerceAtLeast(mPx)

        // The keys include the bounds, but the `placed` check means only the first run sets the
        // start position at (`maxX`, `mPx`).
        LaunchedEffect(mPx, maxX, mPx, maxY) {
            if (!placed.value) {
                offX.floatValue = maxX
                offY.floatValue = mPx
                placed.value = true
            }
        }

        Box(
            Modifier
                .offset { IntOffset(offX.floatValue.roundToInt(), offY.floatValue.roundToInt()) }
                .size(LocalPreviewWidth, LocalPreviewHeight)
                .pointerInput(smallShowsLocal) {
                    detectTapGestures(
                        onDoubleTap = {
                            if (smallShowsLocal) {
                                onCameraFlip()
                            }
                        },
                        onTap = {
                            onSingleTap()
                        },
                    )
                }
                .pointerInput(mPx, maxX, mPx, maxY) {
                    detectDragGestures { _, delta ->
                        offX.floatValue = (offX.floatValue + delta.x).coerceIn(mPx, maxX)
                        offY.floatValue = (offY.floatValue + delta.y).coerceIn(mPx, maxY)
                    }
                },
        ) {
            VideoRenderer(
                track = track,
                modifier = Modifier.fillMaxSize(),
                overlay = true,
                mirror = mirror,
            )
            // The border is a separate box drawn above the video, so it sits on top of the
            // renderer's output.
            Box(
                Modifier
                    .fillMaxSize()
                    .border(1.dp, Color.White.copy(alpha = 0.35f), RoundedCornerShape(12.dp)),
            )
        }
    }
}

/**
 * Hours appear only when non-zero, and minutes are unpadded whenever no hours are shown. For
 * example, 3725 s gives h=1, m=2, s=5 and the text "1:02:05", while 125 s gives "2:05".
 */
private fun formatCallDuration(totalSec: Long): String {
    val h = totalSec / 3600L
    val m = (totalSec % 3600L) / 60L
    val s = totalSec % 60L
    return if (h > 0) {
        String.format("%d:%02d:%02d", h, m, s)
    } else {
        String.format("%d:%02d", m, s)
    }
}

/**
 * The background is applied after `size`, so the colored circle fills the whole 64 dp button
 * behind the icon.
 */
@Composable
private fun CircleBtn(
    onClick: () -> Unit,
    bg: Color,
    content: @Composable () -> Unit,
) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(64.dp)
            .background(bg, CircleShape),
    ) { content() }
}
