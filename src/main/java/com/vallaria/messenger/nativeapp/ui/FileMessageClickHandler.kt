/*
 * Handles a tap on a file message by launching openFileMessage in the given scope; that call
 * prepares the attachment and may hand a PDF to the shared viewer state.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.data.RoomSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FileMessageClickHandler(
    private val scope: CoroutineScope,
    private val context: Context,
    private val room: RoomSummary,
    private val pdfViewer: MutableState<PdfViewerRequest?>,
) : Function1<RoomMessage, Unit> {
    override fun invoke(fileMsg: RoomMessage) {
        // Messages without file metadata are ignored and no coroutine starts.
        val meta = fileMsg.fileMeta() ?: return
        scope.launch {
            openFileMessage(context, meta, fileMsg, room, pdfViewer)
        }
    }
}
