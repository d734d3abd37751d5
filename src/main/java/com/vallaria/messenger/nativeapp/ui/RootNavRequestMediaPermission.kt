/*
 * Runs the caller's action immediately when media read access is already held; otherwise it parks
 * the action in shared state and launches a request for the full permission set.
 */
package com.vallaria.messenger.nativeapp.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class RootNavRequestMediaPermission(private val launcher: ManagedActivityResultLauncher<Array<String>,
    Map<String, Boolean>>, private val context: Context,
    private val mediaPermissionCallback: MutableState<(() -> Unit)?>) : Function1<() -> Unit,
    Unit> {
    override fun invoke(onGranted: () -> Unit) {
        // API 33 and above use per-media permissions in place of the single storage one.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_AUDIO")
        else
            arrayOf("android.permission.READ_EXTERNAL_STORAGE")
        // A single granted permission is enough to proceed without asking
        for (elem in permissions) {
            if (ContextCompat.checkSelfPermission(context, elem) ==
            PackageManager.PERMISSION_GRANTED) {
                onGranted()
                return
            }
        }
        // Set before launching so the result handling can find it; overwrites any pending action.
        mediaPermissionCallback.value = onGranted
        launcher.launch(permissions)
    }
}
