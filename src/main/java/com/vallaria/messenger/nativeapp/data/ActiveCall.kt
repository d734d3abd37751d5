package com.vallaria.messenger.nativeapp.data

// ── Active call ───────────────────────────────────────────────────────────────

data class ActiveCall(
    val peerId: Int,
    val peerName: String,
    val kind: CallKind,
    val isOutgoing: Boolean,
    val callId: String? = null,
    val answered: Boolean = false,
)
