package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri

/** Reads the picked image's bytes; null if it can't be opened or read. */
suspend fun readPickedUriBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    // Stays on the caller's dispatcher; use closes the stream regardless.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
