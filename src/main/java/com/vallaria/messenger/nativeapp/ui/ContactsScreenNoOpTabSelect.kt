/*
 * Tab-selection callback that ignores the given tab index and does nothing.
 */
package com.vallaria.messenger.nativeapp.ui

internal object ContactsScreenNoOpTabSelect : (Int) -> Unit {
    override fun invoke(tabIndex: Int) = Unit
}
