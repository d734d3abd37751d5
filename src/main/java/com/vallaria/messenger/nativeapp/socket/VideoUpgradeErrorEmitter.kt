package com.vallaria.messenger.nativeapp.socket

/**
 * Emits stringError's text for the arguments, or a fixed message when it returns null.
 */
internal suspend fun SocketService.emitVideoUpgradeError(args: Array<Any>) {
    _videoUpgradeError.emit(stringError(args) ?: "Video upgrade failed")
}
