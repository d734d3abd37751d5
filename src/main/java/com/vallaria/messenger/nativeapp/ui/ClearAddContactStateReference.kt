/*
 * Wraps vm.clearAddContactState as a no-argument function object holding only vm.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class ClearAddContactStateReference(private val vm: AppViewModel) : Function0<Unit> {
  override operator fun invoke() {
    vm.clearAddContactState()
  }
}
