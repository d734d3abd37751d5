/*
 * Lists the four directions a wallpaper gradient can run, edge to edge or corner to corner.
 */
package com.vallaria.messenger.nativeapp.data

enum class WallpaperGradientDir { TopBottom, LeadingTrailing, TopLeadingBottomTrailing, TopTrailingBottomLeading }
