package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

// Input longer than 2000 characters is ignored.
internal fun DetailsHandler(details: MutableState<String>): (String) -> Unit = {
    if (it.length <= 2000) details.value = it
}
