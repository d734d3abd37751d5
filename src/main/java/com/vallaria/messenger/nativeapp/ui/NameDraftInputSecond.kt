package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

private class NameDraftInputSecond(
    private val nameDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Same 80-char cap as NameDraftInput; extra input is dropped.
        nameDraft.value = it.take(80)
    }
}
