package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.FileMeta
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import kotlinx.coroutines.CancellationException

internal suspend fun openFileMessage(
    context: Context,
    meta: FileMeta,
    message: RoomMessage,
    summary: RoomSummary,
    pdfViewer: MutableState<PdfViewerRequest?>,
) {
    // Any failure while preparing or opening the file becomes a short toast, so it never reaches
    // the caller; cancellation alone is rethrown.
    runCatching {
        // The attachment needs a local file before any app or viewer can open it.
        val file = prepareLocalAttachmentFile(context, meta, message.fromId, summary.id)
        openAttachmentWithFallback(
            context = context,
            file = file,
            mime = meta.mime,
            title = displayAttachmentName(meta),
            onOpenPdf = { pdfViewer.value = it },
        )
    }.onFailure {
        if (it is CancellationException) throw it
        Toast.makeText(context, it.message ?: "Could not open file", Toast.LENGTH_SHORT).show()
    }
}
