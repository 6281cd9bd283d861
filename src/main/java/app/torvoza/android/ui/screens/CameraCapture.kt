package app.torvoza.android.ui.screens

import java.io.File

// The captured file is temporary and is removed whether or not reading succeeds.
suspend fun readCapturedPhoto(file: File, read: suspend () -> ByteArray?): ByteArray? {
    try {
        // Errors thrown by read still reach the caller after the delete.
        return read()
    } finally {
        file.delete()
    }
}
