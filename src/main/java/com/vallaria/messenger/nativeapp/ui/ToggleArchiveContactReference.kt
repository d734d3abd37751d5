/*
 * Wraps vm.toggleArchiveContact as a one-argument function, so a contact handler can be passed as
 * one object.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class ToggleArchiveContactReference(private val vm: AppViewModel) : Function1<ContactBuddy, Unit> {
  override operator fun invoke(contact: ContactBuddy) {
    vm.toggleArchiveContact(contact)
  }
}
