package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * p0 and p1 reach vm.reactToStory unchanged and in this order.
 */
internal class ReactToStoryReference(private val vm: AppViewModel) : Function2<Int, String, Unit> {
  override operator fun invoke(p0: Int, p1: String) {
    vm.reactToStory(p0, p1)
  }
}
