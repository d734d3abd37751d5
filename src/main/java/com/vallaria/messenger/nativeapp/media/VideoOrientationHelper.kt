/*
 * Shows rotated videos upright in a PlayerView that renders through a TextureView. The rotation
 * comes from file metadata (read on the IO dispatcher), from the player's current format, or from
 * the caller. A Binder keeps that rotation and re-applies a rotate-and-scale matrix to the
 * TextureView after a video size change, after the first rendered frame and after every layout.
 * When only metadata supplies a quarter turn, it also flips the container's aspect ratio. Call
 * release on the Binder to detach its listeners and reset the transform.
 */
package com.vallaria.messenger.nativeapp.media

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.TextureView
import android.view.View
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.util.HashMap
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Учёт поворота видео (rotationDegrees), чтобы кадр в TextureView не отображался повёрнутым.
 */
object VideoOrientationHelper {

    /**
     * Reduces to [0, 360) and keeps only right angles, so -90 becomes 270, 450 becomes 90 and 45
     * becomes 0.
     */
    fun normalizeDegrees(degrees: Int): Int {
        var r = degrees % 360
        if (r < 0) r += 360
        return when (r) {
            90, 180, 270 -> r
            else -> 0
        }
    }

    suspend fun readRotationDegrees(
        context: Context,
        url: String
    ): Int = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            val uri = Uri.parse(url)
            // Local schemes use the context overload. Any other scheme goes to the string overload
            // with no extra headers, and so does a null scheme such as a bare path.
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                "android.resource", "file", "content" -> retriever.setDataSource(context, uri)
                else -> retriever.setDataSource(url, HashMap<String, String>())
            }
            // Missing or non-numeric metadata counts as 0.
            normalizeDegrees(
                retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                )?.toIntOrNull() ?: 0
            )
        } catch (_: Exception) {
            // Any failure to open or read the source is reported as no rotation.
            0
        } finally {
            // Wrapped in runCatching so an error during release cannot replace the value already
            // computed.
            runCatching { retriever.release() }
        }
    }

    fun rotationFromPlayer(player: ExoPlayer): Int =
        normalizeDegrees(player.videoFormat?.rotationDegrees ?: 0)

    fun bind(playerView: PlayerView, player: ExoPlayer, initialRotationDegrees: Int = 0): Binder =
        Binder(playerView, player, initialRotationDegrees)

    class Binder(
        private val playerView: PlayerView,
        private val player: ExoPlayer,
        initialRotationDegrees: Int
    ) {
        // Seeded from the caller, for example from readRotationDegrees, because the player may
        // report 0 for such files.
        private var rotation = normalizeDegrees(initialRotationDegrees)
        private var layoutListener: View.OnLayoutChangeListener? = null

        private val playerListener = object : Player.Listener {
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                val fromFormat = rotationFromPlayer(player)
                // A zero from the format never overwrites a non-zero rotation that is already
                // known.
                if (fromFormat != 0) {
                    rotation = fromFormat
                }
                // Posted, so reapply runs later on the view's thread rather than inside the player
                // callback.
                playerView.post { reapply() }
            }

            override fun onRenderedFirstFrame() {
                playerView.post { reapply() }
            }
        }

        init {
            player.addListener(playerListener)
            // If the TextureView does not exist yet, reapply returns early and the player
            // callbacks retry later.
            playerView.post { reapply() }
        }

        fun setRotationDegrees(degrees: Int) {
            val normalized = normalizeDegrees(degrees)
            // A zero request falls back to the player's rotation. If the player also reports 0,
            // the current rotation stays, so this method never resets a non-zero rotation to 0.
            if (normalized == 0 && rotationFromPlayer(player) != 0) {
                rotation = rotationFromPlayer(player)
            } else if (normalized != 0) {
                rotation = normalized
            }
            reapply()
        }

        fun release() {
            player.removeListener(playerListener)
            textureView()?.let { tv ->
                layoutListener?.let { tv.removeOnLayoutChangeListener(it) }
                // An identity matrix removes any rotation left on the view.
                tv.setTransform(Matrix())
            }
            layoutListener = null
        }

        private fun textureView(): TextureView? =
            playerView.videoSurfaceView as? TextureView

        private fun reapply() {
            val tv = textureView() ?: return
            // Removing the old listener first keeps exactly one layout listener per binder on the
            // view.
            layoutListener?.let { tv.removeOnLayoutChangeListener(it) }
            // The listener reads the rotation field when it fires, so later changes apply on the
            // next layout.
            val listener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
                applyTextureViewRotation(v as TextureView, rotation)
            }
            layoutListener = listener
            tv.addOnLayoutChangeListener(listener)
            applyTextureViewRotation(tv, rotation)
            fixAspectIfMetadataOnlyRotation()
        }

        /**
         * Если поворот известен только из метаданных, а плеер его не сообщает,
         * ширина/высота кадра для портрета перепутаны — переворачиваем соотношение сторон контейнера.
         */
        private fun fixAspectIfMetadataOnlyRotation() {
            if (rotation != 90 && rotation != 270) return
            // Skipped when the player reports the rotation itself.
            if (rotationFromPlayer(player) != 0) return
            val size = player.videoSize
            if (size.width <= 0 || size.height <= 0) return
            // For example, a 1920x1080 frame with pixel ratio 1 gives about 1.778, so the
            // container becomes 0.5625 (portrait).
            val ratio = size.width * size.pixelWidthHeightRatio / size.height
            if (ratio <= 0f) return
            findContentFrame(playerView)?.setAspectRatio(1f / ratio)
        }
    }

    private fun findContentFrame(playerView: PlayerView): AspectRatioFrameLayout? {
        // Only direct children are checked. If none matches, null is returned and the aspect fix
        // does nothing.
        for (i in 0 until playerView.childCount) {
            (playerView.getChildAt(i) as? AspectRatioFrameLayout)?.let { return it }
        }
        return null
    }

    fun applyTextureViewRotation(textureView: TextureView, rotationDegrees: Int) {
        val matrix = Matrix()
        val w = textureView.width.toFloat()
        val h = textureView.height.toFloat()
        val deg = normalizeDegrees(rotationDegrees)
        // A zero size or zero rotation leaves the identity matrix.
        if (w > 0f && h > 0f && deg != 0) {
            val cx = w / 2f
            val cy = h / 2f
            matrix.postRotate(deg.toFloat(), cx, cy)
            val rotated = RectF(0f, 0f, w, h)
            val mapped = RectF()
            matrix.mapRect(mapped, rotated)
            // Scales the rotated bounds back to fill the view. For a 1080x1920 view turned 90°,
            // the bounds become 1920x1080, so x scales by 0.5625 and y by about 1.778. A 180° turn
            // needs scale 1.
            matrix.postScale(w / mapped.width(), h / mapped.height(), cx, cy)
        }
        textureView.setTransform(matrix)
    }
}
