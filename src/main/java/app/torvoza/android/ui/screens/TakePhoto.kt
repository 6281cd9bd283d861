package app.torvoza.android.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File

/**
 * Opens the camera on a new file in the cache, shared through the app's FileProvider. The file's
 * path and uri are kept as strings, so the result handler finds them after the camera returns.
 */
fun takePhoto(
    errorMessage: MutableState<String?>,
    cameraError: MutableState<String?>,
    photoSaveMessage: MutableState<String?>,
    pendingCameraPath: MutableState<String>,
    pendingCameraUri: MutableState<String>,
    context: Context,
    camera: ManagedActivityResultLauncher<Uri, Boolean>,
    cameraUnavailableMessage: String,
) {
    errorMessage.value = null
    cameraError.value = null
    photoSaveMessage.value = null
    val dir = File(context.cacheDir, "camera").apply { mkdirs() }
    val file = File(dir, "capture-${System.currentTimeMillis()}.jpg")
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    pendingCameraPath.value = file.absolutePath
    pendingCameraUri.value = uri.toString()
    try {
        camera.launch(uri)
    } catch (_: ActivityNotFoundException) {
        pendingCameraPath.value = ""
        pendingCameraUri.value = ""
        cameraError.value = cameraUnavailableMessage
    }
}
