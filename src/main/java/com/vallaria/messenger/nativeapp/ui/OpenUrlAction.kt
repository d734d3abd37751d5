package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenUrlAction(
    private val context: Context,
) : (String) -> Unit {

    override fun invoke(url: String) {
        // Links without an http or https scheme (any case) are opened over https.
        val target =
            if (url.startsWith("http://", true) || url.startsWith("https://", true)) url else "https://$url"
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
    }
}
