package com.vallaria.messenger.nativeapp.ui

/**
 * Function value that accepts a String and discards it without doing anything.
 */
private class IgnoreString : (String) -> Unit {
    override fun invoke(value: String) {}
}
