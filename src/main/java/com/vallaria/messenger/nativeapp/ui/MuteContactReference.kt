package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * durationMs is nullable and reaches vm.muteContact unchanged, null included.
 */
internal class MuteContactReference(private val vm: AppViewModel) : Function2<ContactBuddy, Long?, Unit> {
  override operator fun invoke(contact: ContactBuddy, durationMs: Long?) {
    vm.muteContact(contact, durationMs)
  }
}
