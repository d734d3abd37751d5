/*
 * Passes each emitted map of contact groups straight to the view model to persist; the collector
 * keeps no state.
 */
package com.vallaria.messenger.nativeapp

import com.vallaria.messenger.nativeapp.data.ContactBuddy
import kotlinx.coroutines.flow.FlowCollector

internal class ContactGroupsCollector(private val model: AppViewModel) :
    FlowCollector<Map<String, List<ContactBuddy>>> {
    override suspend fun emit(value: Map<String, List<ContactBuddy>>) {
        model.persistContactGroups(value)
    }
}
