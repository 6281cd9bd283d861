/*
 * Reads a content URI fully into memory, yielding null on any failure.
 */
package app.torvoza.android.ui.screens

import android.content.Context
import android.net.Uri

internal fun readImageBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
