package com.vallaria.messenger.nativeapp.ui

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.viewinterop.AndroidView
import com.vallaria.messenger.nativeapp.YoyoApp
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Renders a WebRTC VideoTrack with a single shared EGL context.
 *
 * Wires one sink at a time and removes it on detach.
 */
@Composable
fun VideoRenderer(
    track: VideoTrack?,
    modifier: Modifier = Modifier,
    mirror: Boolean = false,
    overlay: Boolean = false,
) {
    // Read once and kept, so every renderer initialises with the app's single shared EGL context.
    val eglBaseContext = remember { YoyoApp.instance.webrtc.eglBase.eglBaseContext }
    // One-slot arrays keep the renderer and bound track across recompositions without triggering
    // recomposition when written.
    val rendererHolder = remember { arrayOfNulls<SurfaceViewRenderer>(1) }
    val boundTrackHolder = remember { arrayOfNulls<VideoTrack>(1) }
    DisposableEffect(Unit) {
        onDispose {
            // Detach the sink before releasing the renderer, so the track stops delivering frames
            // to a released surface. Errors are swallowed so cleanup always reaches release.
            boundTrackHolder[0]?.let { t -> rendererHolder[0]?.let { r -> try { t.removeSink(r) } catch (_: Exception) {} } }
            boundTrackHolder[0] = null
            try { rendererHolder[0]?.release() } catch (_: Exception) {}
            rendererHolder[0] = null
        }
    }
    // Forced LTR keeps right-to-left locales from flipping the video; only setMirror mirrors.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // Force LTR layout direction on the view
                layoutDirection = android.view.View.LAYOUT_DIRECTION_LTR
                // Keep view-level scale neutral; mirroring is done via setMirror
                scaleX = 1f
                scaleY = 1f
                // For overlay views (like PiP), ensure they render on top of the default surface
                if (overlay) setZOrderMediaOverlay(true)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Hardware scaler is disabled for overlay views and enabled for the main view.
                setEnableHardwareScaler(!overlay)
                // ALWAYS use SCALE_ASPECT_FILL to ensure the view is filled 
                // and no black bars appear, even if it means zooming the video.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                // Must run before frames arrive; the null means no renderer events callback.
                init(eglBaseContext, null)
                setMirror(mirror)
                rendererHolder[0] = this
            }
        },
        modifier = modifier,
        update = { renderer ->
            // Re-apply layout direction, scale and mirror on every update.
            renderer.layoutDirection = android.view.View.LAYOUT_DIRECTION_LTR
            renderer.scaleX = 1f
            renderer.scaleY = 1f
            renderer.setMirror(mirror)
            val prevTrack = boundTrackHolder[0]
            if (prevTrack !== track) {
                // Rebinds only when the track instance changes, checked by identity. The old sink
                // is removed first, so the renderer is never fed by two tracks.
                prevTrack?.let { t -> try { t.removeSink(renderer) } catch (_: Exception) {} }
                boundTrackHolder[0] = track
                track?.let { t -> try { t.addSink(renderer) } catch (_: Exception) {} }
            }
        },
    )
}
}
