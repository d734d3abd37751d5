package com.vallaria.messenger.nativeapp.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CropEditorTest {
    @Test fun aDraggedCropStaysInsideThePictureAtItsRatio() {
        // The top-left handle dragged far past the picture's corner, on a 3:2 picture locked to 4:3.
        val dragged = CropHandle.TopLeft.apply(-0.5f, -0.4f, NormRect(0.2f, 0.2f, 0.8f, 0.8f))
        val imageAspect = 1.5f

        val crop = clampCropNorm(dragged, CropAspect.FourThree, imageAspect)

        assertTrue(crop.left >= 0f && crop.top >= 0f && crop.right <= 1f && crop.bottom <= 1f)
        val pixelRatio = (crop.right - crop.left) * imageAspect / (crop.bottom - crop.top)
        assertEquals(4f / 3f, pixelRatio, 0.001f)
    }
}
