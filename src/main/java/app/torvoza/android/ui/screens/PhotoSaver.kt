/*
 * Writes photo bytes to a chosen content Uri off the main thread. It then reports the outcome
 * through two caller-supplied state holders, exactly one of which ends up set.
 */
package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun savePhoto(
    photoSavedMessage: String,
    photoSaveFailedMessage: String,
    context: Context,
    uri: Uri,
    bytes: ByteArray,
    errorMessage: MutableState<String?>,
    photoSaveMessage: MutableState<String?>
) {
    val saved = withContext(Dispatchers.IO) {
        runCatching {
            // Mode "wt" truncates any existing content. A null stream becomes an exception, so it
            // counts as a failure like any write error.
            context.contentResolver.openOutputStream(uri, "wt")?.use { stream ->
                stream.write(bytes)
            } ?: throw IllegalStateException("Unable to open the selected destination.")
        }.isSuccess
    }
    if (saved) {
        errorMessage.value = null
        photoSaveMessage.value = photoSavedMessage
    } else {
        photoSaveMessage.value = null
        errorMessage.value = photoSaveFailedMessage
    }
}
