/*
 * Trims a span of a source video into a new H.264 MP4 in the app cache directory and suspends
 * until Media3 Transformer finishes. The bounds are clamped first. A clipped MediaItem then goes
 * to a Transformer whose listener resumes the coroutine with either the file or the export error.
 * On an error, a failed start or cancellation, the partial file is deleted, so only a successful
 * run leaves a file, which the caller then owns.
 */
package com.vallaria.messenger.nativeapp.media

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object StoryVideoClipper {
    private const val MAX_STORY_VIDEO_MS = 30_000L

    /**
     * Re-encode [inputUri] from [startMs] to [endMs] (absolute ms on the source timeline) using Media3 Transformer.
     */
    suspend fun clipToTempFile(
        context: Context,
        inputUri: Uri,
        startMs: Long,
        endMs: Long
    ): File = withContext(Dispatchers.Main) {
        val start = startMs.coerceAtLeast(0L)
        // Keeps the clip between 500 ms and MAX_STORY_VIDEO_MS long: start -200 and end 100 give
        // 0..500, and start 1000 and end 50000 give 1000..31000.
        val end = endMs.coerceAtLeast(start + 500L).coerceAtMost(start + MAX_STORY_VIDEO_MS)
        val out = File(context.cacheDir, "story_trim_${System.currentTimeMillis()}.mp4")
        if (out.exists()) out.delete()

        suspendCancellableCoroutine<File> { cont ->
            val item = MediaItem.Builder()
                .setUri(inputUri)
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(start)
                        .setEndPositionMs(end)
                        .build()
                )
                .build()

            val transformer = Transformer.Builder(context)
                .setVideoMimeType(MimeTypes.VIDEO_H264)
                .addListener(object : Transformer.Listener {
                    override fun onCompleted(
                        composition: Composition,
                        exportResult: ExportResult
                    ) {
                        // The isActive check skips resuming a continuation that was already
                        // cancelled or resumed, because resuming it a second time throws.
                        if (cont.isActive) cont.resume(out)
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exception: ExportException
                    ) {
                        runCatching { out.delete() }
                        if (cont.isActive) cont.resumeWithException(exception)
                    }
                })
                .build()

            cont.invokeOnCancellation {
                runCatching { transformer.cancel() }
                runCatching { out.delete() }
            }
            // start can throw synchronously, and that case takes the same cleanup and error path
            // as onError.
            try {
                transformer.start(item, out.absolutePath)
            } catch (t: Throwable) {
                runCatching { out.delete() }
                if (cont.isActive) cont.resumeWithException(t)
            }
        }
    }
}
