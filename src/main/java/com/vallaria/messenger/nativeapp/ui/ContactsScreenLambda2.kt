package com.vallaria.messenger.nativeapp.ui

/**
 * Tab selection handler that ignores the index it receives.
 */
internal object ContactsScreenLambda2 : (Int) -> Unit {
    override fun invoke(tabIndex: Int) = Unit
}
