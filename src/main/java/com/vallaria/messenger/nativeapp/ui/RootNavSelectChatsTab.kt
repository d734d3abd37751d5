package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableIntState

/**
 * Takes no argument: every call sets the selected tab to 1.
 */
internal class RootNavSelectChatsTab(private val selectedTab: MutableIntState) :
Function0<Unit> {
    override fun invoke() {
        selectedTab.intValue = 1
    }
}
