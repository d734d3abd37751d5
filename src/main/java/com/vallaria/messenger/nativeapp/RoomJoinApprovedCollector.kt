/*
 * Puts a join-approved notice with the room name into the error message state.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomJoinApprovedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(name: String) {
        viewModel._errorMessage.value = "Approved to join $name"
    }
}
