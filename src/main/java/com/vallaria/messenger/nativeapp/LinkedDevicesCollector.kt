package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

/** Linked devices changed: refresh the visible list and drop the cached
 *  E2EE peer state for our own user. */
internal class LinkedDevicesCollector(private val model: AppViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.loadLinkedDevices()
        // Falls back to e2ee.myUserId when no user is loaded, so our own peer entry is still
        // dropped.
        model.e2ee.invalidatePeer(model._user.value?.id ?: model.e2ee.myUserId)
    }
}
