/*
 * Shows the History rows that the DAO's observeAll flow emits, with a button to clear all, and for
 * each row its preview, its text, an engine chip, and report and delete buttons. Deletes and
 * clears run in a coroutine scope tied to the composition and only call the DAO; the list on
 * screen changes when the flow emits again. The reporting state holds the entry whose report
 * dialog is open, and the dialog is drawn after the list.
 */
package app.torvoza.android.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvoza.android.AltTextApp
import app.torvoza.android.R
import app.torvoza.android.core.models.ComposerKind
import app.torvoza.android.data.HistoryEntity
import app.torvoza.android.ui.components.ReportDescriptionDialog
import kotlinx.coroutines.launch

/** Every description kept on this phone, newest first. */
@Composable
fun HistoryScreen(app: AltTextApp, modifier: Modifier = Modifier) {
    val dao = app.database.historyDao()
    // Until the flow first emits, the list starts empty, so the first frame can show the
    // no-history text.
    val entries by dao.observeAll().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Null means no dialog is open; the flag button sets it and the dialog's dismiss clears it.
    var reporting by remember { mutableStateOf<HistoryEntity?>(null) }

    Column(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(horizontal = 16.dp, vertical = 12.dp)) {
        // With no entries the Column ends early, so neither the clear button nor the list is
        // composed.
        if (entries.isEmpty()) {
            Text(stringResource(R.string.no_history), color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        // Nothing is removed from entries here; the rows go away only when observeAll emits again.
        TextButton(onClick = { scope.launch { dao.clear() } }, modifier = Modifier.align(Alignment.End)) { Text("Clear all") }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Keying by id keeps each row's remembered thumbnail with its own entry when rows are
            // deleted or shift.
            items(entries, key = { it.id }) { entry ->
                val kind = runCatching { ComposerKind.valueOf(entry.composerKind) }.getOrNull()
                // Decoding is remembered per id, so a stored JPEG is decoded once and not on every
                // recomposition; unreadable bytes make decodeByteArray return null and the row
                // shows no image.
                val thumbnail = remember(entry.id) {
                    entry.thumbnailJpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The preview is decorative next to the text, so it has no content
                    // description.
                    thumbnail?.let { Image(it, contentDescription = null, modifier = Modifier.size(56.dp)) }
                    Column(Modifier.weight(1f)) {
                        // An empty description is shown as a decorative image with empty alt, not
                        // as a blank line.
                        Text(entry.describeText.ifEmpty { "Decorative: empty alt" })
                        entry.longDescription?.let { LongerDescription(it) }
                        // kind is null when the stored name matches no ComposerKind, for example a
                        // renamed enum entry, and then the chip is left out.
                        kind?.let { Text(it.chipLabel, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary) }
                    }
                    // Flagging only records the entry; the dialog itself is composed below the
                    // Column.
                    IconButton(onClick = { reporting = entry }) {
                        Icon(Icons.Outlined.Flag, contentDescription = "Report this description")
                    }
                    // Deletes by id, so only this entry's row is removed.
                    IconButton(onClick = { scope.launch { dao.delete(entry.id) } }) {
                        Icon(Icons.Outlined.Delete, contentDescription = "Delete")
                    }
                }
            }
        }
    }

    // The engine label falls back to the raw stored name when it no longer parses as a
    // ComposerKind.
    reporting?.let { entry ->
        ReportDescriptionDialog(
            description = entry.describeText,
            engineLabel = runCatching { ComposerKind.valueOf(entry.composerKind).label }.getOrDefault(entry.composerKind),
            onDismiss = { reporting = null },
        )
    }
}
