/*
 * Copies each error string from its flow into the view model's error message state, replacing any
 * earlier one.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class ErrorMessageCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
            override suspend fun emit(message: String) { viewModel._errorMessage.value = message }
        }
