package com.vallaria.messenger.nativeapp

/**
 * Forwards upload progress to [AppViewModel.updateImageUpload], capped at 99% until the send step.
 */
internal class UploadProgressCallback(
    private val model: AppViewModel,
    private val itemId: String,
) : (Long, Long) -> Unit {
    override fun invoke(written: Long, total: Long) {
        // Capped at 99 so only MarkItemSending shows 100; e.g. 500 of 500 bytes reports 99.
        val pct =
            if (total > 0L) {
                ((written * 100) / total).toInt().coerceIn(0, 99)
            } else {
                // A zero or negative total reports 0 instead of dividing.
                0
            }
        model.updateImageUpload(itemId, SetUploadPercent(pct))
    }
}
