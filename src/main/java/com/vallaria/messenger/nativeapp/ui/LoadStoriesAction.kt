/*
 * A no-argument callback that hands each invocation to the view model's loadStories.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class LoadStoriesAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadStories()
    }
}
