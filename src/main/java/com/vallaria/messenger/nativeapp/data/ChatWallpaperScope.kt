/*
 * Names whose wallpaper is meant, either a peer or a room by integer id. It derives a preferences
 * key and a file stem, for example "peer.7" and "peer_7".
 */
package com.vallaria.messenger.nativeapp.data

sealed class ChatWallpaperScope {
    data class Peer(val id: Int) : ChatWallpaperScope()
    data class Room(val id: Int) : ChatWallpaperScope()

    val storageKey: String get() = when (this) {
        is Peer -> "peer.$id"
        is Room -> "room.$id"
    }

    val fileStem: String get() = when (this) {
        is Peer -> "peer_$id"
        is Room -> "room_$id"
    }
}
