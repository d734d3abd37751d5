package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each buzz event straight to the view model.
 */
internal class BuzzEventCollector(private val viewModel: AppViewModel) : FlowCollector<com.vallaria.messenger.nativeapp.data.BuzzEvent> {
            override suspend fun emit(buzz: com.vallaria.messenger.nativeapp.data.BuzzEvent) {
                viewModel.handleBuzzReceived(buzz)
            }
        }
