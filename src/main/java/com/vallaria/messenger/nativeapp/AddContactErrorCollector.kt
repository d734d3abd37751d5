/*
 * Collects add-contact error strings and turns a pending request into a visible error on the view
 * model.
 */
package com.vallaria.messenger.nativeapp

import kotlinx.coroutines.flow.FlowCollector

internal class AddContactErrorCollector(private val viewModel: AppViewModel) : FlowCollector<String> {
            override suspend fun emit(message: String) {
                // Errors that arrive while no request is in flight are dropped.
                if (viewModel._addContactBusy.value) {
                    viewModel._addContactBusy.value = false
                    viewModel._addContactError.value = message
                }
            }
        }
