package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private object RootNavSelectedTabState : Function0<MutableIntState> {
  /**
   * Selection starts on the Chats tab, index 1, not 0. Each call returns new state.
   */
  override fun invoke(): MutableIntState = mutableIntStateOf(TAB_CHATS)
}
