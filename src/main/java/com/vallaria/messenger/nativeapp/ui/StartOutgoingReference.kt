package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Forwards the contact and call kind to vm.startOutgoing unchanged and in the same order.
 */
internal class StartOutgoingReference(private val vm: AppViewModel) : Function2<ContactBuddy, CallKind, Unit> {
  override operator fun invoke(contact: ContactBuddy, kind: CallKind) {
    vm.startOutgoing(contact, kind)
  }
}
