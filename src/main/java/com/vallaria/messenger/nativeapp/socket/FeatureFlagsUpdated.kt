/*
 * Emits feature flags from the first socket argument: its nested flags object if present,
 * otherwise the whole object.
 */
package com.vallaria.messenger.nativeapp.socket

import org.json.JSONObject

class FeatureFlagsUpdated(
    private val args: Array<Any?>,
    private val service: SocketService
) {
    suspend operator fun invoke() {
        val raw = args.firstOrNull() as? JSONObject
        val obj = raw?.optJSONObject("flags") ?: raw
        if (obj != null) service._featureFlagsUpdated.emit(obj)
    }
}
