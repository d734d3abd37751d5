package com.vallaria.messenger.nativeapp.ui.theme

/** The app's theme choice; SYSTEM follows the device's dark-mode setting. */
enum class AppThemeMode { SYSTEM, LIGHT, DARK }
