/*
 * Wraps vm.loadStorySounds as a two-argument function, handing over the sort string and the
 * onResult callback as given.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StorySound

internal class LoadStorySoundsAction(private val vm: AppViewModel) : Function2<String, (List<StorySound>) -> Unit, Unit> {
  override operator fun invoke(sort: String, onResult: (List<StorySound>) -> Unit) {
    vm.loadStorySounds(sort, onResult)
  }
}
