package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Forwards the Int unchanged to path.markStoryViewed, just like RootNavMarkStoryViewed42.
 */
internal class RootNavMarkStoryViewed6(private val path: AppViewModel) :
Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        path.markStoryViewed(p1)
    }
}
