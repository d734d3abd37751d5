/*
 * Draws the five bottom bar entries into the caller's RowScope, highlighting the one whose index,
 * 0 to 4, equals selectedTab.intValue. Clicks go to separate action objects that share the same
 * selectedTab, pagerScope and pagerState, so one state holder drives both the highlighted entry
 * and the pager page. Only the Stories action also receives vm. The values are fixed constructor
 * fields, so a new roomsUnreadTotal shows only once a new instance is composed.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import com.vallaria.messenger.nativeapp.AppViewModel
import kotlinx.coroutines.CoroutineScope

// Bottom navigation items; each click selects its tab and scrolls the pager to it.
internal class NavBarItems(
  private val selectedTab: MutableIntState,
  private val pagerScope: CoroutineScope,
  private val pagerState: PagerState,
  private val roomsUnreadTotal: Int,
  private val vm: AppViewModel,
) {
  /**
   * Opted in to ExperimentalMaterial3Api for the Material 3 calls below.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(navigationBar: RowScope) {
    // Index 0 here must match the page its click action scrolls to, or the highlighted entry and
    // the visible page would disagree.
    navigationBar.NavigationBarItem(
      selected = selectedTab.intValue == 0,
      onClick = NavBarItemsCallsTabAction(pagerScope, selectedTab, pagerState),
      icon = { Icon(Icons.Filled.Call, contentDescription = null) },
      label = { Text("Calls") },
      colors = tabColors()
    )
    navigationBar.NavigationBarItem(
      selected = selectedTab.intValue == 1,
      onClick = NavBarItemsChatsTabAction(pagerScope, selectedTab, pagerState),
      icon = { Icon(Icons.Filled.Email, contentDescription = null) },
      label = { Text("Chats") },
      colors = tabColors()
    )
    navigationBar.NavigationBarItem(
      selected = selectedTab.intValue == 2,
      onClick = NavBarItemsRoomsTabAction(pagerScope, selectedTab, pagerState),
      icon = {
        BadgedBox(
          badge = {
            if (roomsUnreadTotal > 0) {
              // Shown only for a positive count: 3 draws "3", while 0 leaves the bare icon.
              Badge { Text(roomsUnreadTotal.toString()) }
            }
          }
        ) {
          Icon(Icons.Filled.Home, contentDescription = null)
        }
      },
      label = { Text("Rooms") },
      colors = tabColors()
    )
    navigationBar.NavigationBarItem(
      selected = selectedTab.intValue == 3,
      onClick = NavBarItemsStoriesTabAction(vm, pagerScope, selectedTab, pagerState),
      icon = { Icon(Icons.Filled.Star, contentDescription = null) },
      label = { Text("Stories") },
      colors = tabColors()
    )
    // Index 4 matches the value NavBarItemsSettingsTabAction writes and the page it scrolls to.
    navigationBar.NavigationBarItem(
      selected = selectedTab.intValue == 4,
      onClick = NavBarItemsSettingsTabAction(pagerScope, selectedTab, pagerState),
      icon = { Icon(Icons.Filled.Settings, contentDescription = null) },
      label = { Text("Settings") },
      colors = tabColors()
    )
  }
}
