package com.vallaria.messenger.nativeapp.ui

/** Long-press handler for gallery items that does nothing. */
internal val AlbumGalleryNoOpLongPress: (AlbumItemActionTarget) -> Unit = {}
