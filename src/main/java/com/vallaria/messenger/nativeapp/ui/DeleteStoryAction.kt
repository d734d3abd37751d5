package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class DeleteStoryAction(
    private val viewModel: AppViewModel,
) : (Int) -> Unit {
    /**
     * With an expression body, deleteStory must return Unit to satisfy (Int) -> Unit.
     */
    override fun invoke(id: Int) = viewModel.deleteStory(id)
}
