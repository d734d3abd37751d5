/*
 * A no-argument callback that forwards each call to the view model's refreshConnection.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class RefreshConnectionAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.refreshConnection()
}
