/*
 * Describes a fixed catalogue of gradient chat wallpapers and turns each one into a Compose Brush.
 * Every preset has a stable string id, an English and an Arabic title, and colour stops. Each
 * preset also has a direction that defaults to top-leading to bottom-trailing. Other code looks up
 * a preset by id through preset(), then calls brush() to paint it.
 */
package com.vallaria.messenger.nativeapp.data

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

data class ChatWallpaperPreset(
    val id: String,
    val title: String,
    val titleAr: String,
    val colors: List<Color>,
    val direction: WallpaperGradientDir = WallpaperGradientDir.TopLeadingBottomTrailing,
) {
    /**
     * Joins both titles with " / ", English first, for a single bilingual label.
     */
    val label: String get() = "$title / $titleAr"

    /**
     * Picks the gradient factory from the direction. With linearGradient the colours are spread
     * evenly because no stop positions are given.
     */
    fun brush(): Brush = when (direction) {
        WallpaperGradientDir.TopBottom -> Brush.verticalGradient(colors)
        WallpaperGradientDir.LeadingTrailing -> Brush.horizontalGradient(colors)
        // With no offsets, linearGradient runs from Offset.Zero to Offset.Infinite, so the
        // gradient goes from top-left to bottom-right of the drawn area.
        WallpaperGradientDir.TopLeadingBottomTrailing -> Brush.linearGradient(colors)
        // Compose replaces infinite coordinates with the draw size, so the start (∞, 0) becomes
        // the top-right corner and the end (0, ∞) becomes the bottom-left corner.
        WallpaperGradientDir.TopTrailingBottomLeading -> Brush.linearGradient(
            colors,
            start = Offset(Float.POSITIVE_INFINITY, 0f),
            end = Offset(0f, Float.POSITIVE_INFINITY),
        )
    }

    companion object {
        /**
         * Ids here are what the store persists as "preset:<id>", so renaming an id makes saved
         * choices fall back to Default.
         */
        val All: List<ChatWallpaperPreset> = listOf(
            ChatWallpaperPreset("violetMist", "Violet Mist", "ضباب بنفسجي", listOf(
                Color(0.18f, 0.08f, 0.32f), Color(0.32f, 0.14f, 0.48f), Color(0.22f, 0.10f, 0.38f),
            )),
            ChatWallpaperPreset("softLilac", "Soft Lilac", "ليلكي ناعم", listOf(
                Color(0.96f, 0.94f, 0.99f), Color(0.90f, 0.84f, 0.96f), Color(0.86f, 0.78f, 0.94f),
            ), WallpaperGradientDir.TopBottom),
            ChatWallpaperPreset("deepAmethyst", "Deep Amethyst", "جمشت عميق", listOf(
                Color(0.08f, 0.03f, 0.14f), Color(0.20f, 0.08f, 0.34f), Color(0.12f, 0.05f, 0.22f),
            ), WallpaperGradientDir.TopBottom),
            ChatWallpaperPreset("dawnBloom", "Dawn Bloom", "فجر مزهر", listOf(
                Color(0.98f, 0.95f, 0.99f), Color(0.94f, 0.88f, 0.97f), Color(0.88f, 0.82f, 0.95f),
            )),
            ChatWallpaperPreset("quietDusk", "Quiet Dusk", "غروب هادئ", listOf(
                Color(0.14f, 0.08f, 0.20f), Color(0.28f, 0.14f, 0.36f), Color(0.18f, 0.10f, 0.26f),
            ), WallpaperGradientDir.LeadingTrailing),
            ChatWallpaperPreset("pearlGlow", "Pearl Glow", "لؤلؤة متوهجة", listOf(
                Color(0.99f, 0.98f, 1.0f), Color(0.94f, 0.92f, 0.98f), Color(0.90f, 0.86f, 0.96f),
            ), WallpaperGradientDir.TopTrailingBottomLeading),
            ChatWallpaperPreset("auroraVeil", "Aurora Veil", "حجاب الشفق", listOf(
                Color(0.12f, 0.08f, 0.28f), Color(0.28f, 0.16f, 0.48f), Color(0.16f, 0.20f, 0.40f),
            )),
            ChatWallpaperPreset("plumNight", "Plum Night", "ليلة برقوقية", listOf(
                Color(0.10f, 0.04f, 0.12f), Color(0.26f, 0.10f, 0.28f), Color(0.14f, 0.06f, 0.18f),
            ), WallpaperGradientDir.TopBottom),
        )

        /**
         * Does a linear search and returns the first preset with a matching id, or null when the
         * id is unknown.
         */
        fun preset(id: String): ChatWallpaperPreset? = All.find { it.id == id }
    }
}
