package com.vallaria.messenger.nativeapp.ui

import androidx.compose.ui.geometry.Offset

/** A freehand doodle: a polyline with its color and width. */
internal data class DrawStroke(
    val colorArgb: Int,
    val width: Float,
    val points: List<Offset>,
)
