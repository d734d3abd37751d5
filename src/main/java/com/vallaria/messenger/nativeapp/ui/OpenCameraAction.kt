/*
 * Handles the camera choice in the attachment menu by closing the menu, then starting capture if
 * the camera permission is already granted, or requesting that permission otherwise. Implementing
 * () -> Unit lets an instance be passed directly as a click callback.
 */
package com.vallaria.messenger.nativeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

/** Action « appareil photo » du menu de pièces jointes de [ChatScreen]. */
internal class OpenCameraAction(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val showAttachMenu: MutableState<Boolean>,
    private val takePicture: ManagedActivityResultLauncher<Uri, Boolean>,
    private val pendingCameraUri: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before the permission check, so it is dismissed on both paths.
        showAttachMenu.value = false
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        )
        if (granted == PackageManager.PERMISSION_GRANTED) {
            launchCameraCapture(context, takePicture, pendingCameraUri)
        } else {
            // This branch only asks for the permission; starting capture after a grant is left to
            // this launcher's result callback.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
}
