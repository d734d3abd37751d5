/*
 * Adapts vm.unmuteContact to Function1; invoking it with a contact makes one call with that
 * contact.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class UnmuteContactReference(private val vm: AppViewModel) : Function1<ContactBuddy, Unit> {
  override operator fun invoke(contact: ContactBuddy) {
    vm.unmuteContact(contact)
  }
}
