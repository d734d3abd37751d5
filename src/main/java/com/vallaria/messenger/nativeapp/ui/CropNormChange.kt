/*
 * Callback that stores a proposed crop rectangle in shared state after clamping it.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState

internal class CropNormChange(
    private val aspect: MutableState<CropAspect>,
    private val cropNorm: MutableState<NormRect>,
) : (NormRect) -> Unit {
    override fun invoke(it: NormRect) {
        // Reads aspect at call time, so a later aspect change affects the next clamp.
        cropNorm.value = clampCropNorm(it, aspect.value, null)
    }
}
