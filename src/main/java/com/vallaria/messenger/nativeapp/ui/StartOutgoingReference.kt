package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.CallKind
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Forwards p0 and p1 to vm.startOutgoing unchanged and in the same order.
 */
internal class StartOutgoingReference(private val vm: AppViewModel) : Function2<ContactBuddy, CallKind, Unit> {
  override operator fun invoke(p0: ContactBuddy, p1: CallKind) {
    vm.startOutgoing(p0, p1)
  }
}
