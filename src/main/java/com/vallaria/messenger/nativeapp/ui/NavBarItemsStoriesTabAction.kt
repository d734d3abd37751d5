package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import com.vallaria.messenger.nativeapp.AppViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavBarItemsStoriesTabAction(
  private val vm: AppViewModel,
  private val pagerScope: CoroutineScope,
  private val selectedTab: MutableIntState,
  private val pagerState: PagerState,
) : Function0<Unit> {
  override operator fun invoke() {
    // Set before the launch so the highlight changes at once, while animateScrollToPage suspends
    // in pagerScope.
    selectedTab.intValue = 3
    pagerScope.launch { pagerState.animateScrollToPage(3) }
    // The Stories tab asks for the latest feed at once instead of waiting for the next poll.
    vm.loadStories()
  }
}
