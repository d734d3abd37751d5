/*
 * Rotates the current draft image by 90 degrees by writing the result into its bytes, hands the
 * updated draft list to the caller, then resets the crop.
 */
package com.vallaria.messenger.nativeapp.ui

import androidx.compose.runtime.MutableState
import com.vallaria.messenger.nativeapp.data.ChatMediaDraft

internal class RotateRightAction(
    private val draft: ChatMediaDraft,
    private val onUpdateDrafts: (List<ChatMediaDraft>) -> Unit,
    private val drafts: List<ChatMediaDraft>,
    private val safeIndex: Int,
    private val cropNorm: MutableState<NormRect>,
) : () -> Unit {
override fun invoke() {
                        // Bake the rotation into the image bytes, then reset the crop.
                        val bytes =
                            bakeEditedJpeg(
                                draft.bytes,
                                NormRect(),
                                90f,
                                emptyList(),
                                emptyList(),
                                emptyList(),
                                MediaFilter.Original,
                            ) ?: return
                        // Reached only when baking returned bytes; only the entry at safeIndex is
                        // replaced, and other drafts pass through untouched.
                        val updated =
                            drafts.mapIndexed { idx, dr -> if (idx == safeIndex) dr.copy(bytes = bytes) else dr }
                        onUpdateDrafts(updated)
                        // Cleared after the update, since the previous rectangle referred to the
                        // image before rotation.
                        cropNorm.value = NormRect()
                    }
}
