/*
 * Selects the Settings tab. It writes index 4 to selectedTab at once, then launches a coroutine in
 * pagerScope that animates the pager to page 4.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class NavBarItemsSettingsTabAction(
  private val pagerScope: CoroutineScope,
  private val selectedTab: MutableIntState,
  private val pagerState: PagerState,
) : Function0<Unit> {
  override operator fun invoke() {
    selectedTab.intValue = 4
    pagerScope.launch { pagerState.animateScrollToPage(4) }
  }
}
