/*
 * Opens a latitude/longitude pair through a geo URI view intent, passing the same coordinates as
 * both the position and the query.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenLocationAction(
    private val context: Context,
) : (Double, Double) -> Unit {

    override fun invoke(lat: Double, lng: Double) {
        val uri = Uri.parse("geo:$lat,$lng?q=$lat,$lng")
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
}
