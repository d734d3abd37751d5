/*
 * Holds one ICE server's URLs, with optional username and credential.
 */
package com.vallaria.messenger.nativeapp.data

data class IceServerConfig(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
