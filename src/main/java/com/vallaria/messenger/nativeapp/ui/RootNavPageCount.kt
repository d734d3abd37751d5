/*
 * Supplies a fixed page count of five on every call.
 */
package com.vallaria.messenger.nativeapp.ui

private object RootNavPageCount : Function0<Int> {
  override fun invoke(): Int = 5
}
