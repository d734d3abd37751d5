package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.ContactBuddy

/**
 * p1 is nullable and reaches vm.muteContact unchanged, null included.
 */
internal class MuteContactReference(private val vm: AppViewModel) : Function2<ContactBuddy, Long?, Unit> {
  override operator fun invoke(p0: ContactBuddy, p1: Long?) {
    vm.muteContact(p0, p1)
  }
}
