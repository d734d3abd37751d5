package com.vallaria.messenger.nativeapp.ui

/**
 * A crop rectangle in picture fractions: 0..1 from the left and top edges. The no-argument value
 * is the whole picture.
 */
data class NormRect(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
)
