/*
 * Shows each collected room name as a declined-request error message, replacing any previous
 * message.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class RoomJoinDeclinedCollector(
    private val viewModel: AppViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._errorMessage.value = "Your request to join $value was declined"
    }
}
