package com.vallaria.messenger.nativeapp.ui

/**
 * Aspect lock modes.
 *
 * `ratio` is width/height. Null means free-form (no constraint).
 */
internal enum class CropAspect(val label: String, val ratio: Float?) {
    Free("Free", null),
    Square("1:1", 1f),
    FourThree("4:3", 4f / 3f),
    /**
     * Ratio is width over height, so 9/16 = 0.5625 is a portrait crop.
     */
    NineSixteen("9:16", 9f / 16f),
}
