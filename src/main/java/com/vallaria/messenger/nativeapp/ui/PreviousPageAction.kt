package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Goes back one page, wrapping from the first page to the last. */
internal class PreviousPageAction(
    private val pagerState: PagerState,
    private val items: List<ChatMediaViewerItem>,
    private val scope: CoroutineScope,
) : () -> Unit {
    override fun invoke() {
        // Adding size keeps the dividend non-negative: with 5 items, page 0 gives (0-1+5)%5 = 4.
        // Needs a non-empty list.
        val prev = (pagerState.currentPage - 1 + items.size) % items.size
        scope.launch { pagerState.animateScrollToPage(prev) }
    }
}
