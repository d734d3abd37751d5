/*
 * Adds one lazy-list item per message, so the list can be handed to a lazy list as its content
 * block. Each item pulls URLs out of the message body with URL_IN_TEXT and opens them through the
 * given UriHandler.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vallaria.messenger.nativeapp.data.RoomMessage
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPalette
import com.vallaria.messenger.nativeapp.ui.theme.YoyoPurpleSoft

// Lists each link message with its sender and every URL found in its body as a tappable line.
private class RoomMediaGalleryLinksContent(
    private val links: List<RoomMessage>,
    private val yc: YoyoPalette,
    private val uriHandler: UriHandler,
) : (LazyListScope) -> Unit {

    /**
     * Only registers items on the scope and draws nothing itself.
     */
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.items(links) { m ->
            val urls = URL_IN_TEXT.findAll(m.body).map { mr -> mr.value }.toList()
            Column(
                Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null sender name falls back to "Member".
                Text(m.fromName ?: "Member", color = yc.textSecondary, fontSize = 12.sp)
                for (u in urls) {
                    // Clickable comes before padding, so the vertical padding is tappable too.
                    Text(
                        u,
                        Modifier
                            .clickable { uriHandler.openUri(u) }
                            .padding(vertical = 4.dp),
                        color = YoyoPurpleSoft,
                    )
                }
            }
        }
    }
}
