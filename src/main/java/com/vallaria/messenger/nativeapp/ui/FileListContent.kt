/*
 * Adds one full-width white text row per file message to a lazy list. Tapping a row opens the
 * file's link through the given UriHandler, resolving it with MediaUrl first when that succeeds.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import com.vallaria.messenger.nativeapp.data.MediaUrl
import com.vallaria.messenger.nativeapp.data.RoomMessage

private class FileListContent(
    private val files: List<RoomMessage>,
    private val uriHandler: UriHandler,
) : (LazyListScope) -> Unit {
    override fun invoke(list: LazyListScope) {
        // No key is given, so rows are identified only by their position in files.
        list.items(files.size) { index ->
            val msg = files[index]
            val meta = msg.fileMeta()
            // Messages without file metadata or a name still get a row, labelled with the fallback
            // text.
            val label = meta?.name ?: "File"
            Text(
                text = label,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // With no metadata or no url, the tap does nothing.
                            meta?.url?.let { url ->
                                val resolve = MediaUrl.resolve(url) ?: url
                                uriHandler.openUri(resolve)
                            }
                        }
                        .padding(12.dp),
                color = Color.White,
            )
        }
    }
}
