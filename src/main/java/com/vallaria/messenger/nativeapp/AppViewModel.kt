package com.vallaria.messenger.nativeapp

/**
 * Value is in milliseconds: 5_000 ms is 5 seconds.
 */
private const val AUTH_RECOVERY_MIN_INTERVAL_MS = 5_000L
