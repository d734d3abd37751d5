package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * Fits any (Int) -> Unit slot, and p0 goes straight to vm.deleteStory.
 */
internal class DeleteStoryReference(private val vm: AppViewModel) : Function1<Int, Unit> {
  override operator fun invoke(p0: Int) {
    vm.deleteStory(p0)
  }
}
