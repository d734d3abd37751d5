package com.vallaria.messenger.nativeapp.ui

/**
 * A scanned web-client QR waiting for approval: the link session id (`sid`) and its one-time
 * pairing code (`code`), as the QR's JSON carries them.
 */
internal data class PendingQrLink(val sid: String, val code: String)
