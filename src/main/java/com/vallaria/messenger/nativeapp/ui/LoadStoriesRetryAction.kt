package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class LoadStoriesRetryAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * Retry reuses loadStories, the same call that LoadStoriesAction makes.
     */
    override fun invoke() {
        viewModel.loadStories()
    }
}
