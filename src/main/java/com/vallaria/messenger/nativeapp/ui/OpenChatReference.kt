package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * Each invoke calls vm.openChat with buddy, and the class keeps no other state.
 */
internal class OpenChatReference(private val vm: AppViewModel) : Function1<ContactBuddy, Unit> {
  override operator fun invoke(buddy: ContactBuddy) {
    vm.openChat(buddy)
  }
}
