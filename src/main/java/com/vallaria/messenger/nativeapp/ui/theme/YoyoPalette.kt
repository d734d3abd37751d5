/*
 * Defines the app's dark and light colour sets as one immutable value type, with one ready-made
 * instance of each in the companion. Callers pick a palette and read its colours directly, or
 * through helpers that choose bubble text and metadata colours by message direction. Background
 * gradients are built from the palette's own stops on each read. The brand gradient instead uses
 * fixed purple constants, so it looks the same in both modes.
 */
package com.vallaria.messenger.nativeapp.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Every field except isDark is a plain Color; isDark lets callers branch on mode without comparing
 * palette instances, and data-class equality makes palettes with identical values equal.
 */
data class YoyoPalette(
    val isDark: Boolean,
    val backgroundTop: Color,
    val backgroundMid: Color,
    val backgroundBottom: Color,
    val card: Color,
    val surface: Color,
    val surfaceElevated: Color,
    val surfaceStrong: Color,
    val stroke: Color,
    val strokeStrong: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val textTertiary: Color,
    val textOnPurple: Color,
    val bubbleOutgoing: Color,
    val bubbleIncoming: Color,
    val bubbleCallLog: Color,
    val bubbleTextOutgoing: Color,
    val bubbleTextIncoming: Color,
    val success: Color,
    val danger: Color,
    val warning: Color,
    val online: Color,
    val tabBarFill: Color,
    val chatChrome: Color,
    // primary matches the Material scheme's primary; accent tints story highlights and
    // accentDiscovery tappable links.
    val primary: Color,
    val accent: Color,
    val accentDiscovery: Color,
) {
    /**
     * Outgoing text is white in both shipped palettes; incoming text is white in dark but a dark
     * purple in light.
     */
    fun bubbleText(outgoing: Boolean): Color = if (outgoing) bubbleTextOutgoing else bubbleTextIncoming
    /**
     * Outgoing metadata is a fixed 75% white in every palette, matching the white outgoing text;
     * incoming uses textSecondary, so it follows the mode.
     */
    fun bubbleMeta(outgoing: Boolean): Color = if (outgoing) Color.White.copy(alpha = 0.75f) else textSecondary
    /**
     * Nothing is cached, so each read builds a new three-stop vertical gradient running top, mid,
     * bottom down the drawn area.
     */
    val screenBrush: Brush
        get() = Brush.verticalGradient(listOf(backgroundTop, backgroundMid, backgroundBottom))
    /**
     * Skips backgroundMid, so chat backgrounds blend directly from the top colour to the bottom
     * colour.
     */
    val chatBrush: Brush
        get() = Brush.verticalGradient(listOf(backgroundTop, backgroundBottom))
    /**
     * Reads no palette field, so dark and light return the same gradient; with linearGradient's
     * default start and end it runs corner to corner across the drawn bounds.
     */
    val brandBrush: Brush
        get() = Brush.linearGradient(listOf(YoyoPurpleSoft, YoyoPurple, YoyoPurpleDeep))

    companion object {
        // Dark surfaces and strokes are white at alpha 0.08 to 0.22, so they lighten whatever
        // gradient lies beneath them. tabBarFill repeats chatChrome's colour bits with a lower
        // alpha byte.
        val dark = YoyoPalette(
            isDark = true,
            backgroundTop = Color(0xFF12081F),
            backgroundMid = Color(0xFF1D0E32),
            backgroundBottom = Color(0xFF2B1548),
            card = Color.White.copy(alpha = 0.10f),
            surface = Color.White.copy(alpha = 0.08f),
            surfaceElevated = Color.White.copy(alpha = 0.14f),
            surfaceStrong = Color.White.copy(alpha = 0.18f),
            stroke = Color.White.copy(alpha = 0.14f),
            strokeStrong = Color.White.copy(alpha = 0.22f),
            textPrimary = Color.White,
            textSecondary = Color.White.copy(alpha = 0.70f),
            textTertiary = Color.White.copy(alpha = 0.48f),
            textOnPurple = Color.White,
            bubbleOutgoing = Color(0xEB6B33AD),
            bubbleIncoming = Color.White.copy(alpha = 0.12f),
            bubbleCallLog = Color.White.copy(alpha = 0.10f),
            bubbleTextOutgoing = Color.White,
            bubbleTextIncoming = Color.White,
            success = Color(0xFF4DC78C),
            danger = Color(0xFFF25961),
            warning = Color(0xFFFFB84D),
            online = Color(0xFF59D98C),
            tabBarFill = Color(0xF72B1548),
            chatChrome = Color(0xFF2B1548),
            primary = YoyoPurpleSoft,
            accent = YoyoPurpleSoft,
            accentDiscovery = YoyoPurpleSoft,
        )
        // Light surfaces tint YoyoPurple at alpha 0.07 to 0.16, and strokes tint YoyoPurpleDeep.
        // primary and accentDiscovery differ from accent here, whereas dark sets all three to
        // YoyoPurpleSoft.
        val light = YoyoPalette(
            isDark = false,
            backgroundTop = Color(0xFFF8F5FC),
            backgroundMid = Color(0xFFF1ECF8),
            backgroundBottom = Color(0xFFE8E0F4),
            card = Color.White.copy(alpha = 0.92f),
            surface = YoyoPurple.copy(alpha = 0.07f),
            surfaceElevated = YoyoPurple.copy(alpha = 0.11f),
            surfaceStrong = YoyoPurple.copy(alpha = 0.16f),
            stroke = YoyoPurpleDeep.copy(alpha = 0.18f),
            strokeStrong = YoyoPurpleDeep.copy(alpha = 0.28f),
            textPrimary = Color(0xFF1F1238),
            textSecondary = Color(0xFF5A3D7A),
            textTertiary = Color(0xFF7A6594),
            textOnPurple = Color.White,
            bubbleOutgoing = YoyoPurple.copy(alpha = 0.92f),
            bubbleIncoming = Color.White.copy(alpha = 0.92f),
            bubbleCallLog = YoyoPurple.copy(alpha = 0.08f),
            bubbleTextOutgoing = Color.White,
            bubbleTextIncoming = Color(0xFF251440),
            success = Color(0xFF4DC78C),
            danger = Color(0xFFF25961),
            warning = Color(0xFFFFB84D),
            online = Color(0xFF59D98C),
            tabBarFill = Color(0xFFF8F5FC).copy(alpha = 0.97f),
            chatChrome = Color(0xFFF8F5FC),
            primary = YoyoPurple,
            accent = YoyoPurpleSoft,
            accentDiscovery = YoyoPurpleDeep,
        )
    }
}
