/*
 * A no-argument callback that animates the pager to one page index fixed at construction.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Animates the pager to the given page. */
internal class ScrollToPageAction(
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // animateScrollToPage suspends, so invoke only launches it and returns at once.
        scope.launch { pagerState.animateScrollToPage(index) }
    }
}
