package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

/**
 * The three Strings go positionally, so swapping yahooId, groupName or nickname would still compile.
 */
internal class AddContactReference(private val vm: AppViewModel) : Function3<String, String, String, Unit> {
  override operator fun invoke(yahooId: String, groupName: String, nickname: String) {
    vm.addContact(yahooId, groupName, nickname)
  }
}
