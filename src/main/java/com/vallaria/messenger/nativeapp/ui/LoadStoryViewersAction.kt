/*
 * Exposes vm.loadStoryViewers as a Function2, so callers can pass one object that takes a story id
 * and a viewer-list callback.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryViewerInfo

internal class LoadStoryViewersAction(private val vm: AppViewModel) : Function2<Int, (List<StoryViewerInfo>) -> Unit, Unit> {
  override operator fun invoke(storyId: Int, onResult: (List<StoryViewerInfo>) -> Unit) {
    // Both arguments are forwarded unchanged.
    vm.loadStoryViewers(storyId, onResult)
  }
}
