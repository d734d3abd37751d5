/*
 * Records microphone audio as AAC in an MPEG-4 file in the cache directory. On stop it reads the
 * whole file into memory, deletes it and returns the bytes with the elapsed wall-clock time.
 * start, stop and cancel all clean up through stopInternal, so only one recorder and one file
 * exist at a time.
 */
package com.vallaria.messenger.nativeapp.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * Запись голоса в m4a (AAC, 64 kbps, 44.1 kHz).
 * Файл пишем во временный каталог, после стопа читаем в ByteArray и удаляем.
 * Возвращает Pair(bytes, durationMs) или null если ошибка/слишком короткая запись.
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    private var startedAt: Long = 0L
    private var isRecording = false

    fun isRecording(): Boolean = isRecording

    fun start(): Boolean {
        // Starting again discards any recording in progress, along with its file.
        stopInternal(deleteFile = true)
        val f = java.io.File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // API 31 and later use the context constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        return try {
            // MediaRecorder needs the source before the format and the encoder after the format,
            // followed by output, prepare and start.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(64_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(f.absolutePath)
            r.prepare()
            r.start()
            // Fields are set only after start succeeds, so a failed start leaves isRecording
            // false.
            recorder = r
            outFile = f
            startedAt = System.currentTimeMillis()
            isRecording = true
            true
        } catch (e: Exception) {
            // On failure, the half-set-up recorder is released and any partial file is deleted.
            try { r.release() } catch (_: Exception) {}
            f.delete()
            false
        }
    }

    fun stop(): Pair<ByteArray, Long>? {
        if (!isRecording) return null
        // Measured from the start time rather than from the encoded audio.
        val duration = (System.currentTimeMillis() - startedAt).coerceAtLeast(0)
        return try {
            // Stopping first finalizes the file before its bytes are read.
            recorder?.stop()
            val bytes = outFile?.readBytes()
            stopInternal(deleteFile = true)
            // Empty data or anything under 400 ms gives null. For example, a 350 ms take returns
            // null, and its file is already deleted.
            if (bytes != null && bytes.isNotEmpty() && duration >= 400) {
                bytes to duration
            } else null
        } catch (_: Exception) {
            stopInternal(deleteFile = true)
            null
        }
    }

    fun cancel() {
        stopInternal(deleteFile = true)
    }

    private fun stopInternal(deleteFile: Boolean) {
        isRecording = false
        // Reset comes before release. Each call is guarded so cleanup continues even if one step
        // throws.
        try { recorder?.reset() } catch (_: Exception) {}
        try { recorder?.release() } catch (_: Exception) {}
        recorder = null
        if (deleteFile) outFile?.delete()
        outFile = null
    }
}
