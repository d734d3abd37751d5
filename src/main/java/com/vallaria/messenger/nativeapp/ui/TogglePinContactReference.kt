/*
 * Adapts vm.togglePinContact to Function1 and passes each contact straight through; the class
 * holds no state but vm.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

internal class TogglePinContactReference(private val vm: AppViewModel) : Function1<ContactBuddy, Unit> {
  override operator fun invoke(contact: ContactBuddy) {
    vm.togglePinContact(contact)
  }
}
