/*
 * Result of signing in: the user plus access and refresh token strings.
 */
package com.vallaria.messenger.nativeapp.data

data class AuthResponse(
    val user: YoyoUser,
    val accessToken: String,
    val refreshToken: String,
)
