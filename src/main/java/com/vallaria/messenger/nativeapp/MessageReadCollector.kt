/*
 * Marks every message id in the pair's list as "read". The pair's second value is not used here.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class MessageReadCollector(private val viewModel: AppViewModel) : FlowCollector<Pair<List<Int>, Int>> {
    override suspend fun emit(value: Pair<List<Int>, Int>) {
        viewModel.applyDeliveryStatus(value.first, "read")
    }
}
