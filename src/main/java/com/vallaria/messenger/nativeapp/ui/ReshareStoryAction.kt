/*
 * Forwards the story id, privacy string and audience id list to vm.reshareStory in the same order.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class ReshareStoryAction(private val vm: AppViewModel) : Function3<Int, String, List<Int>, Unit> {
  override operator fun invoke(storyId: Int, privacy: String, audienceIds: List<Int>) {
    vm.reshareStory(storyId, privacy, audienceIds)
  }
}
