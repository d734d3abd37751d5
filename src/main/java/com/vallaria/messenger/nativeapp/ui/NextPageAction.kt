/*
 * A no-argument callback that animates the pager one page forward, wrapping from the last item
 * back to the first.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Advances with modulo wrap. */
internal class NextPageAction(
    private val pagerState: PagerState,
    private val items: List<ChatMediaViewerItem>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // With three items on page 2, (2 + 1) % 3 gives 0, the first page.
        val next = (pagerState.currentPage + 1) % items.size
        scope.launch { pagerState.animateScrollToPage(next) }
    }
}
