package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState

/**
 * Takes no argument: every call selects the Chats tab (index 1).
 */
internal class RootNavSelectChatsTab(private val selectedTab: MutableIntState) :
Function0<Unit> {
    override fun invoke() {
        selectedTab.intValue = TAB_CHATS
    }
}
