/*
 * Writes each PDF viewer request into the shared state, replacing any earlier request.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class PdfViewerRequestHandler(
    private val pdfViewer: MutableState<PdfViewerRequest?>,
) : Function1<PdfViewerRequest, Unit> {
    override fun invoke(it: PdfViewerRequest) {
        pdfViewer.value = it
    }
}
