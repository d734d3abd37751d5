/*
 * A single stateless object that does nothing when invoked, for use wherever a no-argument action
 * is needed.
 */
package com.vallaria.messenger.nativeapp.ui

private object ContactsScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
