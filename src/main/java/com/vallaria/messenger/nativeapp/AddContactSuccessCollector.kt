/*
 * Collects add-contact success signals and turns a pending request into a success flag on the view
 * model.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class AddContactSuccessCollector(private val viewModel: AppViewModel) : FlowCollector<Unit> {
            override suspend fun emit(value: Unit) {
                // Busy is cleared first, so later signals are ignored until busy is set again.
                if (viewModel._addContactBusy.value) {
                    viewModel._addContactBusy.value = false
                    viewModel._addContactSuccess.value = true
                }
            }
        }
