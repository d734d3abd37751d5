/*
 * Gets a local File for a remote media reference through MediaCache.ensureCached, which may return
 * null.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import com.vallaria.messenger.nativeapp.data.MediaCache
import java.io.File

suspend fun resolveMediaFile(context: Context, remote: String): File? =
    MediaCache.ensureCached(context, remote)
