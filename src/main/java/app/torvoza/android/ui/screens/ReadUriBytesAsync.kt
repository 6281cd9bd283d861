package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Read URI bytes off the main thread. */
suspend fun readUriBytesAsync(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
    // IO dispatcher keeps the blocking read off the caller's thread.
    readUriBytesOnIo(context, uri)
}
