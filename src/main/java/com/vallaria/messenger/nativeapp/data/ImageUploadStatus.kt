/*
 * Five upload stages; ordinals follow declaration order, from QUEUED to FAILED.
 */
package com.vallaria.messenger.nativeapp.data

enum class ImageUploadStatus {
    QUEUED,
    UPLOADING,
    SENDING,
    DONE,
    FAILED,
}
