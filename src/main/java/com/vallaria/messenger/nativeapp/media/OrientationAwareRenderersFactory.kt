/*
 * Builds the player's video renderers so that the only one is a MediaCodecVideoRenderer whose
 * codec format is edited after the superclass builds it, while other renderer kinds come from
 * DefaultRenderersFactory unchanged. The anonymous renderer calls getMediaFormat each time it
 * configures a codec and rewrites one key before returning the result.
 */
package com.vallaria.messenger.nativeapp.media

import android.content.Context
import android.media.MediaFormat
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Forces [MediaFormat.KEY_ROTATION] to 0 in the format used to configure every video codec.
 */
@UnstableApi
@OptIn(UnstableApi::class)
class OrientationAwareRenderersFactory(context: Context) :
    DefaultRenderersFactory(context.applicationContext) {

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // codecAdapterFactory and MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY are inherited from
        // DefaultRenderersFactory, so this renderer uses the factory's codec adapter settings.
        val videoRenderer = object : MediaCodecVideoRenderer(
            context,
            codecAdapterFactory,
            mediaCodecSelector,
            allowedVideoJoiningTimeMs,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
        ) {
            override fun getMediaFormat(
                format: Format,
                codecMimeType: String,
                codecMaxValues: CodecMaxValues,
                codecOperatingRate: Float,
                deviceNeedsNoPostProcessWorkaround: Boolean,
                tunnelingAudioSessionId: Int
            ): android.media.MediaFormat {
                val mediaFormat = super.getMediaFormat(
                    format,
                    codecMimeType,
                    codecMaxValues,
                    codecOperatingRate,
                    deviceNeedsNoPostProcessWorkaround,
                    tunnelingAudioSessionId
                )
                // With rotation 0, a codec that renders to a surface does not rotate its output,
                // so frames leave the decoder in their stored orientation.
                mediaFormat.setInteger(android.media.MediaFormat.KEY_ROTATION, 0)
                return mediaFormat
            }
        }
        // super.buildVideoRenderers is never called, so extensionRendererMode has no effect and no
        // extension video decoders are added.
        out.add(videoRenderer)
    }
}
