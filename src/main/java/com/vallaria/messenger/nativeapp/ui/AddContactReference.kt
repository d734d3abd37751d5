package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * The three Strings go positionally, so swapping p0, p1 or p2 would still compile.
 */
internal class AddContactReference(private val vm: AppViewModel) : Function3<String, String, String, Unit> {
  override operator fun invoke(p0: String, p1: String, p2: String) {
    vm.addContact(p0, p1, p2)
  }
}
