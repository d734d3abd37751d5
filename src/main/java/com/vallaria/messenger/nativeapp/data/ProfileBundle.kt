/*
 * Pairs a user with their settings, so both travel as one value.
 */
package com.vallaria.messenger.nativeapp.data

data class ProfileBundle(
    val user: YoyoUser,
    val settings: UserSettings,
)
