/*
 * Shows a PDF file from disk in a full-screen dialog as a scrolling column of page images.
 * PdfViewerDialog measures its own width in pixels. A LaunchedEffect then hands the file and that
 * width to renderPdfPages, which opens the file on the IO dispatcher and draws each page into a
 * bitmap. The result goes into one of two state values, pages or error. The body picks the error
 * text, a spinner while pages is still null, or the page list. Both values are keyed on the
 * request, so a different file starts again from the spinner.
 */
package com.vallaria.messenger.nativeapp.ui

import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A PDF attachment, already on disk, for the in-app viewer. */
data class PdfViewerRequest(
    val file: File,
    val title: String,
)

/**
 * Full-screen viewer for [request]: its pages, rendered at the dialog's width, one under the
 * other. A file that cannot be read shows its error instead.
 */
@Composable
fun PdfViewerDialog(request: PdfViewerRequest, onDismiss: () -> Unit) {
    var pages by remember(request) { mutableStateOf<List<ImageBitmap>?>(null) }
    var error by remember(request) { mutableStateOf<String?>(null) }
    /**
     * Turning off the platform default width lets the dialog fill the screen instead of taking the
     * usual narrow dialog width.
     */
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black)) {
            // A bitmap needs a positive width, so a measured width of zero is raised to 1 pixel
            // before rendering.
            val widthPx = with(LocalDensity.current) { maxWidth.roundToPx() }.coerceAtLeast(1)
            // Keyed on the width as well, so a change such as rotating the screen cancels the
            // running render and starts one at the new width. The old pages stay visible until the
            // new list arrives, because pages is only replaced on success.
            LaunchedEffect(request, widthPx) {
                // Any exception from opening or rendering becomes the error text. An exception
                // with no message falls back to the fixed wording.
                runCatching { renderPdfPages(request.file, widthPx) }
                    .onSuccess { pages = it }
                    .onFailure { error = it.message ?: "Could not open PDF" }
            }
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        request.title,
                        color = Color.White,
                        fontSize = 16.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(start = 8.dp),
                    )
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
                    }
                }
                // Copying the delegated state into a local val lets the compiler smart-cast it to
                // non-null in the else branch.
                val shown = pages
                // The error is checked first, so once it is set it is shown instead of any pages.
                when {
                    error != null -> Text(error.orEmpty(), color = Color.White, modifier = Modifier.padding(16.dp))
                    shown == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Color.White)
                    }
                    else -> LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        items(shown) { page ->
                            Image(page, contentDescription = null, modifier = Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
                        }
                    }
                }
            }
        }
    }
}

/** Renders every page of [file] on white, [widthPx] wide, keeping each page's proportions. */
private suspend fun renderPdfPages(file: File, widthPx: Int): List<ImageBitmap> = withContext(Dispatchers.IO) {
    // Each use block closes its resource even when rendering throws: the page first, then the
    // renderer, then the file descriptor. PdfRenderer allows only one page open at a time, so each
    // page must be closed before map opens the next.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            (0 until renderer.pageCount).map { index ->
                renderer.openPage(index).use { page ->
                    val heightPx = (widthPx.toLong() * page.height / page.width.coerceAtLeast(1)).toInt().coerceAtLeast(1)
                    // heightPx scales the page height by the same factor as the width, computed in
                    // Long so the product cannot overflow Int. A 612 by 792 page at 1080 px wide
                    // gives 1080 × 792 / 612 = 1397 px. Each page then costs width × height × 4
                    // bytes in ARGB_8888, about 6 MB here, and every page stays in the returned
                    // list.
                    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                    // A new bitmap starts transparent and a page may not paint its own background,
                    // so it is filled with white first. Without this, blank areas would show the
                    // dialog's black background.
                    bitmap.eraseColor(AndroidColor.WHITE)
                    // With a null clip and a null transform, the renderer scales the page to fill
                    // the whole bitmap.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    bitmap.asImageBitmap()
                }
            }
        }
    }
}
