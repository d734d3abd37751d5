/*
 * Checks that RotateRightAction re-encodes a draft's JPEG turned a quarter turn, so a 40×20
 * picture comes back as 20×40 in the list handed to the update callback.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.mutableStateOf
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaEditorBakeTest {
    @Test fun turningAPictureRightSwapsItsWidthAndHeight() {
        val jpeg = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", it)
        }.toByteArray()
        val draft = ChatMediaDraft(id = "d1", bytes = jpeg, filename = "photo.jpg", mime = "image/jpeg", previewUri = "")
        var updated = listOf(draft)

        // The action reports its result by replacing the whole list, so the test reads it back
        // from updated and not from draft.
        RotateRightAction(draft, { updated = it }, listOf(draft), 0, mutableStateOf(NormRect(0.1f, 0.1f, 0.9f, 0.9f)))()

        val turned = ImageIO.read(ByteArrayInputStream(updated.single().bytes))
        assertEquals(20, turned.width)
        assertEquals(40, turned.height)
    }
}
