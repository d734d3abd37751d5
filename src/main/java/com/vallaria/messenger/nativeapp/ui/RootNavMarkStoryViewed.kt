package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Forwards the Int unchanged to vm.markStoryViewed and keeps no state of its own.
 */
internal class RootNavMarkStoryViewed(private val vm: AppViewModel) :
Function1<Int, Unit> {
    override fun invoke(storyId: Int) {
        vm.markStoryViewed(storyId)
    }
}
