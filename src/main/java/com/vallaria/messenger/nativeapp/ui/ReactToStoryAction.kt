/*
 * Forwards a story id and reaction type string to the view model's reactToStory as one callback.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class ReactToStoryAction(
    private val viewModel: AppViewModel,
) : (Int, String) -> Unit {
    override fun invoke(id: Int, reactionType: String) = viewModel.reactToStory(id, reactionType)
}
