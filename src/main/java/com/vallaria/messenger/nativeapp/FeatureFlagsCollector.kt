/*
 * Hands each emitted feature-flags JSON object to the view model's E2EE component to apply.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class FeatureFlagsCollector(private val model: AppViewModel) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        model.e2ee.applyFeatureFlagsJson(value)
    }
}
