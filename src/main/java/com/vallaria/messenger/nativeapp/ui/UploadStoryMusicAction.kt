/*
 * Adapts vm.uploadAndSelectStoryMusic to a four-argument function. Bytes, filename and mime go
 * positionally, while onResult is passed by name.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.AppViewModel
import com.vallaria.messenger.nativeapp.data.StoryMusicSelection

internal class UploadStoryMusicAction(private val vm: AppViewModel) : Function4<ByteArray, String, String, (StoryMusicSelection) -> Unit, Unit> {
  override operator fun invoke(bytes: ByteArray, filename: String, mime: String, onResult: (StoryMusicSelection) -> Unit) {
    vm.uploadAndSelectStoryMusic(bytes, filename, mime, onResult = onResult)
  }
}
