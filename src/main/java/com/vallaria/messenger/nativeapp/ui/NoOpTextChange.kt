package com.vallaria.messenger.nativeapp.ui

// The reason field is read-only, so typed text is ignored.
internal object NoOpTextChange : (String) -> Unit {
    /**
     * OutlinedTextField needs a change callback, but this one drops every edit.
     */
    override fun invoke(it: String) {}
}
