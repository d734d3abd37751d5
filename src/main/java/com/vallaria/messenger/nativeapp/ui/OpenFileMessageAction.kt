/*
 * Opens a chat message's file attachment on a coroutine. It first works out which peer the
 * conversation belongs to, then prepares a local copy of the file and opens it. The fallback path
 * can hand back a PDF viewer request through the shared pdfViewer state. Any exception thrown
 * while preparing or opening the file is shown as a short toast, using its message or a default
 * text.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class OpenFileMessageAction(
    private val myUserId: Int?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val pdfViewer: MutableState<PdfViewerRequest?>,
) : (ChatMessage) -> Unit {

    override fun invoke(fileMsg: ChatMessage) {
        // Messages without file metadata are ignored, and no coroutine is started.
        val meta = fileMsg.fileMeta() ?: return
        // The attachment belongs to the conversation with the other party.
        val peerId = if (myUserId != null && fileMsg.fromId == myUserId) {
            fileMsg.toId
        } else {
            // When myUserId is null, the sender is always treated as the peer.
            fileMsg.fromId
        }
        scope.launch {
            runCatching {
                val file = prepareLocalAttachmentFile(context, meta, peerId)
                openAttachmentWithFallback(context, file, meta.mime, displayAttachmentName(meta)) {
                    // The fallback's viewer request is published by assigning this shared state.
                    pdfViewer.value = it
                }
            }.onFailure { e ->
                Toast.makeText(context, e.message ?: "Could not open file", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
