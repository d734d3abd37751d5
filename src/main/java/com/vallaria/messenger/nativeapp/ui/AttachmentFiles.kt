package com.vallaria.messenger.nativeapp.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.vallaria.messenger.nativeapp.data.FileMeta
import com.vallaria.messenger.nativeapp.data.MediaOutboundShare
import java.io.File

/**
 * A local copy of the attachment that other apps may read: downloaded, decrypted for the chat
 * with [peerUserId] (or in room [roomId]) and copied under the shared cache folder.
 */
internal suspend fun prepareLocalAttachmentFile(
    context: Context,
    meta: FileMeta,
    peerUserId: Int,
    roomId: Int? = null,
): File = MediaOutboundShare.exportShareFile(context, meta, peerUserId, displayAttachmentName(meta), roomId).file

/** The name shown for an attachment: its own name, else the last part of its URL. */
internal fun displayAttachmentName(meta: FileMeta): String =
    meta.name.ifBlank { meta.url.substringBefore('?').substringAfterLast('/') }.ifBlank { "File" }

/**
 * PDFs go to the in-app viewer through [onOpenPdf]. Other files open in an app that views their
 * type; when none does, the chooser offers every app that views files.
 */
internal fun openAttachmentWithFallback(
    context: Context,
    file: File,
    mime: String,
    title: String,
    onOpenPdf: (PdfViewerRequest) -> Unit,
) {
    if (mime.contains("pdf", ignoreCase = true) || file.name.endsWith(".pdf", ignoreCase = true)) {
        onOpenPdf(PdfViewerRequest(file, title))
        return
    }
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val typed = mime.takeIf { it.isNotBlank() && it != "application/octet-stream" }
        ?: MediaOutboundShare.guessMimeFromName(file.name)
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, typed)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    try {
        context.startActivity(view)
    } catch (_: ActivityNotFoundException) {
        val any = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "*/*")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(any, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
