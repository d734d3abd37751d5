/*
 * A no-argument callback that forwards each call to the view model's loadRooms.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class LoadRoomsAction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.loadRooms()
}
