package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri

/** Reads all bytes behind the URI; null if it can't be opened or read. Blocking. */
fun readUriBytesOnIo(context: Context, uri: Uri): ByteArray? = runCatching {
    // A null stream and any thrown exception both yield null.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
