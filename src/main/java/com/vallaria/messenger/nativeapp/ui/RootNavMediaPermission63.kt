package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class RootNavMediaPermission63(private val path: ManagedActivityResultLauncher<Array<String>,
    Map<String, Boolean>>, private val context: Context,
    private val mediaPermissionCallback: MutableState<(() -> Unit)?>) : Function1<() -> Unit,
    Unit> {
    override fun invoke(p1: () -> Unit) {
        val context = Build.VERSION.SDK_INT
        // API 33 and up asks for the separate image and audio permissions, while older levels ask
        // for storage read.
        val permissions = if (context >= 33)
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO")
        else
            arrayOf("android.permission.READ_EXTERNAL_STORAGE")
        // A single granted permission is enough to proceed without asking
        for (elem in permissions) {
            if (ContextCompat.checkSelfPermission(this@RootNavMediaPermission63.context, elem) ==
            PackageManager.PERMISSION_GRANTED) {
                // Returns at once, so the callback runs at most once and no prompt is launched.
                p1()
                return
            }
        }
        // The callback is kept in state until the launcher returns a result and is not run here.
        this@RootNavMediaPermission63.mediaPermissionCallback.value = p1
        // Requests the whole list at once, including any already granted entries.
        this@RootNavMediaPermission63.path.launch(permissions)
    }
}
