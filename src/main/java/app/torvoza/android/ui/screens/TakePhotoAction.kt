/*
 * Wraps takePhoto in a no-argument callback that can be handed directly to a button.
 */
package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * The lambda captures the MutableState holders themselves rather than their current values, so
 * takePhoto sees whatever they hold when the callback runs.
 */
fun takePhotoAction(
    errorMessage: MutableState<String?>,
    cameraError: MutableState<String?>,
    photoSaveMessage: MutableState<String?>,
    pendingCameraPath: MutableState<String>,
    pendingCameraUri: MutableState<String>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUnavailableMessage: String,
): () -> Unit =
    { takePhoto(errorMessage, cameraError, photoSaveMessage, pendingCameraPath, pendingCameraUri, context, camera, cameraUnavailableMessage) }
