/*
 * Handles the attach menu's camera choice. It closes the menu, then starts capture right away if
 * camera permission is already granted, or asks for it otherwise.
 */
package com.vallaria.messenger.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class CameraPermissionAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
): () -> Unit {
    override fun invoke() {
        showAttachMenu.value = false
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // pendingCameraUri is handed on with the capture launcher, so that state is shared
            // with launchCameraCapture.
            launchCameraCapture(context, takePicture, pendingCameraUri)
        } else {
            // No capture starts on this path. What follows the user's answer depends on the
            // callback registered with cameraPermission.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
}
