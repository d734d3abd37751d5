/*
 * Forwards each buzz event from its flow straight to the view model's handleBuzzReceived, with no
 * filtering or state of its own.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.BuzzEvent
import kotlinx.coroutines.flow.FlowCollector

internal class BuzzEventCollector(private val viewModel: AppViewModel) : FlowCollector<BuzzEvent> {
            override suspend fun emit(buzz: BuzzEvent) {
                viewModel.handleBuzzReceived(buzz)
            }
        }
