package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class LoadStoriesAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * LoadStoriesRetryAction makes this same call, so both reload through loadStories.
     */
    override fun invoke() {
        viewModel.loadStories()
    }
}
