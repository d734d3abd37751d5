/*
 * Resets the crop editor: the crop rectangle goes back to a default NormRect, the rotation to zero
 * degrees and the aspect to Free.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ResetCropEditorAction(
    private val cropNorm: MutableState<NormRect>,
    private val rotationDegrees: MutableFloatState,
    private val aspect: MutableState<CropAspect>,
) : () -> Unit {
override fun invoke() {
                        cropNorm.value = NormRect()
                        rotationDegrees.floatValue = 0f
                        aspect.value = CropAspect.Free
                    }
}
