/*
 * Holds a latitude and longitude pair as doubles, with an optional label defaulting to null.
 */
package com.vallaria.messenger.nativeapp.data

data class LocationMeta(
    val lat: Double,
    val lng: Double,
    val label: String? = null,
)
