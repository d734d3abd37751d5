/*
 * Picks light or dark styling for the app and makes it available to composables below. YoyoTheme
 * turns an AppThemeMode into a dark flag, then supplies both the matching YoyoPalette through
 * LocalYoyoColors and the matching Material color scheme, with one shared typography. The Material
 * schemes take several colors from the palettes, so Material components and palette-based drawing
 * agree. The screen helpers read the palette from the same local, so they only follow the mode
 * inside YoyoTheme.
 */
package com.vallaria.messenger.nativeapp.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val YoyoPurple = Color(0xFF7A3BBC)
val YoyoPurpleDeep = Color(0xFF521E8C)
val YoyoPurpleSoft = Color(0xFF9E66E0)
val YoyoPurpleGlow = Color(0xFFB794F6)
val YoyoPurpleInk = Color(0xFF3D1D63)

val YoyoBgTop = Color(0xFF12081F)
val YoyoBgBottom = Color(0xFF2B1548)
val YoyoCard = Color.White.copy(alpha = 0.1f)
val YoyoTextSecondary = Color.White.copy(alpha = 0.7f)

/**
 * Outside any YoyoTheme this falls back to the dark palette. As a static local, providing a new
 * palette recomposes the whole subtree under the provider.
 */
val LocalYoyoColors = staticCompositionLocalOf { YoyoPalette.dark }

/**
 * Background, surface and outline come from the dark palette. Roles not named here keep
 * darkColorScheme defaults.
 */
private val darkScheme = darkColorScheme(
    primary = YoyoPurpleSoft,
    onPrimary = Color.White,
    secondary = YoyoPurple,
    background = YoyoPalette.dark.backgroundTop,
    onBackground = Color.White,
    surface = YoyoPalette.dark.backgroundMid,
    onSurface = Color.White,
    error = Color(0xFFFF6B6B),
    outline = YoyoPalette.dark.stroke
)

/**
 * Unlike the dark scheme, surface is plain white here, not a palette value.
 */
private val lightScheme = lightColorScheme(
    primary = YoyoPurple,
    onPrimary = Color.White,
    secondary = YoyoPurpleSoft,
    background = YoyoPalette.light.backgroundTop,
    onBackground = YoyoPalette.light.textPrimary,
    surface = Color.White,
    onSurface = YoyoPalette.light.textPrimary,
    error = Color(0xFFE53935),
    outline = YoyoPalette.light.stroke
)

/**
 * Only six styles are set, all SansSerif. Every other style keeps the Material default.
 */
private val typography = Typography(
    displayLarge = TextStyle(fontWeight = FontWeight.Bold, fontSize = 40.sp, fontFamily = FontFamily.SansSerif),
    headlineMedium = TextStyle(fontWeight = FontWeight.Bold, fontSize = 24.sp, fontFamily = FontFamily.SansSerif),
    titleLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 20.sp, fontFamily = FontFamily.SansSerif),
    bodyLarge = TextStyle(fontSize = 16.sp, fontFamily = FontFamily.SansSerif),
    bodyMedium = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
)

/** Палитра по текущей схеме. */
val yoyoColors: YoyoPalette
    /**
     * Reading this needs a composition, and it returns the nearest provided palette.
     */
    @Composable get() = LocalYoyoColors.current

@Composable
fun YoyoTheme(
    mode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit
) {
    // On a device in dark mode, SYSTEM gives true, so the dark palette and darkScheme are used.
    val dark = when (mode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val palette = if (dark) YoyoPalette.dark else YoyoPalette.light
    // The provider wraps MaterialTheme, so both get the same dark flag.
    CompositionLocalProvider(LocalYoyoColors provides palette) {
        MaterialTheme(
            colorScheme = if (dark) darkScheme else lightScheme,
            typography = typography,
            content = content
        )
    }
}

/** Фон экрана без Box. */
@Composable
fun Modifier.yoyoScreenBackground(): Modifier {
    val palette = LocalYoyoColors.current
    // Only paints the brush and sets no size, so the caller decides how big it is.
    return this.background(palette.screenBrush)
}

/** Каркас экрана на весь размер с фоном палитры. */
@Composable
fun YoyoScreenScaffold(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    val palette = LocalYoyoColors.current
    // The caller's modifier runs first, so padding passed in insets the filled, painted area.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(palette.screenBrush),
        content = content
    )
}
