/*
 * A callback that accepts a list of ImageSendRequest values and does nothing with them.
 */
package com.vallaria.messenger.nativeapp.ui

import com.vallaria.messenger.nativeapp.data.ImageSendRequest

val ChatScreenNoOpSendImages: (List<ImageSendRequest>) -> Unit = {}
