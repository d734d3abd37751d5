/*
 * Wraps vm.consumePendingAddContactYahooId as a no-argument function; each invoke makes one call.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel

internal class ConsumePendingAddContactAction(private val vm: AppViewModel) : Function0<Unit> {
  override operator fun invoke() {
    vm.consumePendingAddContactYahooId()
  }
}
