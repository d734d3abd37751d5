/*
 * Turns each rooms-changed signal into a reload of the room list from the API.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomsChangedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.refreshRoomsFromApi()
    }
}
